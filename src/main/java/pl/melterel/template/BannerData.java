package pl.melterel.template;

/**
 * Zarządca danych banera reklamowego
 */
public class BannerData {

    // vertBannerName : String - Nazwa pliku banera pionowego
    private static final String vertBannerName = "vertBanner.img";

    // horBannerName : String - Nazwa pliku banera poziomego
    private static final String horBannerName = "horBanner.img";

    // manager ProdManager : - Menedżer produkcji
    private ProdManager manager;

    /**
     * {@inheritDoc}
     */
    public BannerData(ProdManager manager) {
        this.manager = manager;
    }

    /**
     * Pobranie z serwera banera reklamowego
     * @param horizontal Wybór banera horyzonatlnego (poziomego)
     * @param listener Obserwator procesu pobierania
     */
    public void getBannerAsync(final boolean horizontal, final TaskListener listener) {
        //Weryfikacja czy został zmieniony adres URL reklamy
        if(!getBannerUrl(horizontal).equals(AppPref.getInstance().getBannerUrl(horizontal))) {
            // A changed URL invalidates the cached flag, so the new banner is downloaded even if
            // an old file exists.
            AppPref.getInstance().setBannerLoaded(false, horizontal);
        }

        if(getLoaded(horizontal)) {
            if(listener != null) {
                listener.onFinished();
            }
        } else {
            FileLoadTask imgTask = new FileLoadTask(Consts.METHOD_GET, getBannerUrl(horizontal), getPath(horizontal), null, true);

            imgTask.setFileLoadTaskListener(new TaskListener(listener) {
                public void onFinished() {
                    // The URL is stored together with the flag so that a later URL change can be
                    // detected above.
                    AppPref.getInstance().setBannerUrl(getBannerUrl(horizontal), horizontal);
                    AppPref.getInstance().setBannerLoaded(true, horizontal);

                    super.onFinished();
                }

                public void onError(int errorCode, String desc) {
                    // A failed download is reported as finished, not as an error. The loaded flag
                    // stays false, so callers must check getLoaded() and the next call retries.
                    super.onFinished();
                }
            });

            AsyncTaskQueue.getLoadInstance().addTask(imgTask, false);
        }
    }

    /**
     * Ścieżka pliku banera
     * @param horizontal Wybór banera horyzonatlnego (poziomego)
     */
    public String getPath(boolean horizontal) {
        return ProdManager.getInstance().getFilesDir().getPath() + "/" + (horizontal ? horBannerName : vertBannerName);
    }

    /**
     * Weryfikacja ściagnięcia banera
     * @param horizontal Wybór banera horyzonatlnego (poziomego)
     * @return Stan ściągnięcia banera
     */
    public boolean getLoaded(boolean horizontal) {
        // An empty banner URL always counts as not loaded, whatever the stored flag says.
        return !getBannerUrl(horizontal).equals("") && AppPref.getInstance().getBannerLoaded(horizontal);
    }

    /**
     * Adres URL banera reklamowego
     * @param horizontal Wybór banera horyzonatlnego (poziomego)
     * @return Adres URL reklamy
     */
    private String getBannerUrl(boolean horizontal) {
        return horizontal ? manager.getBannerHorUrl() : manager.getBannerVertUrl();
    }
}

package pl.melterel.template;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Kolekcja bitmap
 */
public class BitmapBag {

	// TAG : String - Stała identyfikująca klasę w logu
	private static final String TAG = "BitmapBag";

    // bag : BitmapBag - Instancja klasy Singleton
    private static BitmapBag bag;

	// name : String - Nazwa kolekcji
	private String name;

	// bitmaps : ArrayList[Bitmap] - Lista bitmap
	private ArrayList<Bitmap> bitmaps;

	// size : int - Obłoszczenie bitmap
	private int size;

	// maxSize : long - Wielkość maksymalna
	private long maxSize;

    /**
     * {@inheritDoc}
     */
	private BitmapBag(String name) {
		bitmaps = new ArrayList<>();
		this.name = name;
	}

    /**
     * Pobranie danych bitmapy
     * @param width Szerokość bitmapy
     * @param height Wysokość bitmapy
     * @return Dane bitmapy
     */
	public synchronized Bitmap getBitmap(int width, int height) {
		// A pooled bitmap's old pixels are not cleared. The caller owns the returned bitmap and
		// may hand it back with putBitmap.
		Bitmap bitmap = findBitmap(width, height);
		if(bitmap != null) {
			bitmaps.remove(bitmap);
			// size counts pixels (width times height), not bytes, matching the unit of maxSize.
			size -= bitmap.getWidth() * bitmap.getHeight();
		} else {
			// New bitmaps are always ARGB_8888.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		return bitmap;
	}

	/**
	 * Wyszukanie bitmapy wg. zadanej szerokości i wysokości
	 * @param width Szerokość bitmapy
	 * @param height Wysokość bitmapy
	 */
	private synchronized Bitmap findBitmap(int width, int height) {
		Bitmap found = null;

		for(Bitmap bmp : bitmaps) {
            if(bmp.getWidth() == width && bmp.getHeight() == height) {
                found = bmp;
                break;
            }
        }

		return found;
	}

    /**
     * Umieszczenie nowej bitmapy
     * @param bitmap Bitmapa
     */
	public synchronized void putBitmap(Bitmap bitmap) {
		// Oldest bitmaps (at the front) are recycled first, until the new one fits or the bag is
		// empty.
		while(bitmaps.size() > 0 && size + bitmap.getWidth() * bitmap.getHeight() > maxSize) {
			Bitmap bmp = bitmaps.remove(0);
			size -= bmp.getWidth() * bmp.getHeight();
			bmp.recycle();
		}

		// A bitmap larger than maxSize on its own is recycled instead of stored. maxSize is 0
		// until setMaxSize runs, so every put bitmap is recycled until then. The caller must not
		// use a bitmap after putting it.
		if(size + bitmap.getWidth() * bitmap.getHeight() <= maxSize) {
			bitmaps.add(bitmap);
			size += bitmap.getWidth() * bitmap.getHeight();
		} else {
			bitmap.recycle();
		}
	}

    /**
     * Oczyszczenie kolekcji
     */
	private synchronized void clearBag() {
		for(Bitmap bmp : bitmaps) {
			bmp.recycle();
		}
		bitmaps.clear();
		size = 0;
	}

	/**
	 * Ustawienie maksymalnej wielkości kolekcji bitmap
     * @param pixels Wielkość wyrażona w pikselach
     */
	public synchronized void setMaxSize(long pixels) {
		maxSize = pixels;
	}

    /**
     * Pobranie instancji
     */
	public synchronized static BitmapBag getInstance() {
		if(bag == null) {
			bag = new BitmapBag("bitmaps");
		}
		return bag;
	}

	/**
	 * Wyczyszczenie instancji
	 */
	public synchronized static void clear() {
		if(bag != null) {
			// Recycles only bitmaps still in the bag. Bitmaps handed out by getBitmap are not
			// affected.
			bag.clearBag();
			bag = null;
		}
	}
}

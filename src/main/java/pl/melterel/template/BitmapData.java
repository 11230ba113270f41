package pl.melterel.template;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
* Utility functions for saving and loading bitmaps to(from) files.
* It uses BitmapBag and ByteBufferBag to reuse bitmaps and buffers.
*/

class BitmapData
{
	private static final String TAG = "BitmapData";
	
	/**
	 * Cache file name carries the pixel size: path "a/b" at 40x30 becomes "a/b_40x30.pixel".
	 * getWidth and getHeight parse this back.
	 */
	private static String getEffectivePath(int width, int height, String path)
	{
		return String.format("%s_%dx%d.pixel", path, width, height);
	}
	
	// get path 
	private static String getEffectivePath(Bitmap bmp, String path)
	{
		return getEffectivePath(bmp.getWidth(), bmp.getHeight(), path);
	}
	
	/**
	 * Takes the text between the last '_' and the last 'x' before the extension (".pixel" holds
	 * an 'x' too). Returns 0 when either character is absent.
	 */
	private static int getWidth(String path)
	{
		int b = path.lastIndexOf('_');
		int e = path.lastIndexOf('x', path.lastIndexOf('.'));
		if(b < 0 || e < 0) return 0;
		return Integer.valueOf(path.substring(b+1, e));
	}
	
	private static int getHeight(String path)
	{
		int e = path.lastIndexOf('.');
		int b = path.lastIndexOf('x', e);
		if(b < 0 || e < 0) return 0;
		return Integer.valueOf(path.substring(b+1, e));
	}
	
	/**
	 * When no cache file matches bmp's size, bmp is handed back to BitmapBag, so the caller must
	 * stop using it.
	 */
	private static Bitmap getBitmap(Bitmap bmp, String path)
	{
		String effectivePath = getEffectivePath(bmp, path);
		File file = new File(effectivePath);
		if(!file.exists())
		{
			BitmapBag.getInstance().putBitmap(bmp);
			bmp = null;

			// search for available cached image: a file of the path's name at another size
			final String name = new File(path).getName() + "_";
			File[] fs = file.getParentFile().listFiles(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String fileName)
				{
					return fileName.startsWith(name);
				}
			});
			if(fs != null && fs.length > 0)
			{
				effectivePath = fs[0].getPath();
				int width = getWidth(effectivePath);
				int height = getHeight(effectivePath);
				if(width > 0 && height > 0)
					bmp = BitmapBag.getInstance().getBitmap(width, height);
			}
		}
		return bmp;
	}
	
	// save bitmap to file
	public static void saveToFile(Bitmap bmp, String path)
	{	
		String effectivePath = getEffectivePath(bmp, path);
		
		// The buffer holds 4 bytes per pixel, e.g. 40x30 needs 4800 bytes. A pooled buffer may be
		// larger than this.
		ByteBuffer buf = ByteBufferBag.getInstance().getBuffer(bmp.getWidth()*bmp.getHeight()*4);
		bmp.copyPixelsToBuffer(buf);
		
		try (FileOutputStream out = new FileOutputStream(effectivePath))
		{
			((Buffer) buf).flip();
			// flip sets the limit to the bytes copied, so only pixel data is written.
			out.getChannel().write(buf);
		}
		catch(IOException e){}
		finally
		{
			// The buffer goes back to the pool even after a failed write, so buf must not be used
			// after this.
			ByteBufferBag.getInstance().putBuffer(buf);
		}
	}

	// returns existing bitmap on success, null on failure
	public static Bitmap loadFromFile(Bitmap bmp, String path)
	{		
		Bitmap res = getBitmap(bmp, path);
		if(res != null)
		{
			// Cleared to transparent before the cached pixels are copied in.
			res.eraseColor(Color.TRANSPARENT);
			
			String effectivePath = getEffectivePath(res, path);
			
			ByteBuffer buf = ByteBufferBag.getInstance().getBuffer(res.getWidth()*res.getHeight()*4);
			
			try (FileInputStream inp = new FileInputStream(effectivePath))
			{
				inp.getChannel().read(buf);
				((Buffer) buf).flip();
				res.copyPixelsFromBuffer(buf);
			}
			catch(IOException e){}
			finally
			{
				ByteBufferBag.getInstance().putBuffer(buf);
			}
		}
		return res;
	}
	
	// returns the scaled bitmap, null on error
	public static Bitmap loadFromFile(int width, int height, String path, String orgPath)
	{	
		Bitmap res = null;
		FileInputStream inp = null;
		FileOutputStream out = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		
		// fix the correct size
		BitmapFactory.decodeFile(orgPath, opt);
		// Keeps the original aspect ratio. A portrait image keeps the requested height, otherwise
		// the width is kept. For example, 1000x2000 asked as 300x300 gives scale 0.15 and a size
		// of 150x300.
		if(opt.outWidth < opt.outHeight)
		{
			float scale = (float) height / opt.outHeight;
			width = (int) (opt.outWidth * scale);
		}
		else
		{
			float scale = (float) width / opt.outWidth;
			height = (int) (opt.outHeight * scale);
		}
		
		// Rounding down can give 0, and then nothing is loaded and null is returned.
		if(width > 0 && height > 0)
		{
			String effectivePath = getEffectivePath(width, height, path);
			
			// allocate the buffer
			ByteBuffer buf = ByteBufferBag.getInstance().getBuffer(width*height*4);
			try
			{
				// load scaled image if it exists otherwise load the original bitmap and save the scaled instance
				if(new File(effectivePath).exists())
				{
					inp = new FileInputStream(effectivePath);
					inp.getChannel().read(buf);
					res = BitmapBag.getInstance().getBitmap(width, height);
					((Buffer) buf).flip();
					res.copyPixelsFromBuffer(buf);
				}
				else
				{
					try
					{
						Bitmap orgBmp = BitmapFactory.decodeFile(orgPath);
						if(orgBmp != null)
						{
							// perform scaling
							res = Bitmap.createScaledBitmap(orgBmp, width, height, true);
							// createScaledBitmap may return the source itself, which must then not
							// be recycled.
							if(orgBmp != res) orgBmp.recycle();
							
							// save the image to buffer
							res.copyPixelsToBuffer(buf);
							
							// save the buffer to file
							out = new FileOutputStream(effectivePath);
							((Buffer) buf).flip();
							out.getChannel().write(buf);
						}
					}
					catch(OutOfMemoryError e){}
				}
			}
			catch(IOException e) {}
			finally
			{
				// clean up resources
				ByteBufferBag.getInstance().putBuffer(buf);
				
				// Each stream is closed separately, so a failure closing one still closes the
				// other.
				try
				{
					if(inp != null) inp.close();
				}
				catch(IOException e) {}
				
				try
				{
					if(out != null) out.close();
				}
				catch(IOException e) {}
			}
		}
		return res;
	}
}

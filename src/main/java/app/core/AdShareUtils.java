package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import com.nortetec.adclient.MessageDetailsActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Utilities for sharing ads: fetching a banner image and opening an intent chooser,
 * recursive file deletion and a check for installed market packages.
 */
public final class AdShareUtils {

	/**
	 * All members are static, including the nested task, so no instance is needed.
	 */
	AdShareUtils() {
	}

	/**
	 * Recursively deletes a file or directory tree.
	 *
	 * @param fileOrDirectory File or directory to delete
	 */
	public static void deleteRecursively(File fileOrDirectory) {
		// Children are deleted first because a directory must be empty before delete can remove
		// it.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursively(child);

		fileOrDirectory.delete();
	}

	/**
	 * Fetches a banner image and opens an intent chooser to share the ad with it.
	 * Falls back to a text-only share when the image cannot be fetched.
	 */
	public static final class ShareImageTask extends AsyncTask<Object, Object, File> {
		private final MessageDetailsActivity activity;
		private final String imageUrl;
		private final String subject;
		private final String body;
		private final String url;
		private final long id;
		
		public ShareImageTask(MessageDetailsActivity activity, String imageUrl, String subject,
				String body, String url, long id) {
			this.activity = activity;
			this.imageUrl = imageUrl;
			this.subject = subject;
			this.body = body;
			this.url = url;
			this.id = id;
		}

		@Override
		protected final File doInBackground(Object... params) {
        	// Runs on a worker thread; the returned file goes to onPostExecute on the main thread.
        	return loadImageFile();
		}
		
        /**
         * Downloads the image to a local file, waiting at most 15 seconds.
         *
         * @return the downloaded file, or null on failure
         */
        private File loadImageFile() {
	        // Any exception, including the 15-second timeout, ends in null. onPostExecute turns
	        // null into a text-only share.
	        try {
	        	// Glide fetches the image into its disk cache and hands back that file.
	        	return Glide.with(activity).load(imageUrl).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
	        			.get(15L, TimeUnit.SECONDS);
	        } catch (Exception e) {
	            Logger.error("SHARE", "Sharing " + imageUrl + " failed", e);
	            return null;
	        }
        }

		@Override
		protected final void onPostExecute(File fileResource) {
		      
	        // Without an image, nothing is shared at all when the subject is empty.
	        if (fileResource == null)
	        {
	        	if (!TextUtils.isEmpty(subject)) {
					Intent share_intent = new Intent(Intent.ACTION_SEND);
					share_intent.setType("text/plain");
					share_intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					share_intent.putExtra(Intent.EXTRA_TEXT, String.format("Look what I got in my Notifications!\n\n%s", subject) + "!\n\n" + body + "\n\n" + url);
					activity.startActivity(Intent.createChooser(share_intent, "Share Ad"));  
	        	}
	        	return;
	        }
    		
    		// The file is always labelled jpeg, whatever format was downloaded.
    		String extension = "jpeg";
    		
    		String type = "image/"+ extension;
    		
    		// The authority is the package name plus ".fileprovider"; for example, package "a.b"
    		// gives "a.b.fileprovider".
    		Uri path = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", fileResource);
    		
    		Intent share = new Intent(Intent.ACTION_SEND);
    		share.setType(type);
    		share.putExtra(Intent.EXTRA_SUBJECT, subject);
    		share.putExtra(Intent.EXTRA_TEXT, String.format("Look what I got in my Notifications!\n\n%s", subject) + "!\n\n" + body + "\n\n" + url);
    		share.putExtra(Intent.EXTRA_STREAM, path);
    		activity.startActivity(Intent.createChooser(share, "Share Ad"));    		
	
		}	
		}
		
		
	    /**
	     * Encoded data for the strings produced by decodeString.
	     */
	    private static final byte[] encodedKey = {
	    			92, 21, -47, 89, -8, 6, 67, -47, -9, 14, -10, 7, 10, 9, 58, -68, 21, -5, 14, -1, -1, 11
	    };
	    
	    
	    /**
	     * Returns whether one of the checked market packages is installed.
	     *
	     * @param context The application context
	     * @return true if the market app is present
	     */
	    public static boolean hasMarketApp(Context context) {
	    	
	    	// The key is taken from the byte table and feeds all three decodeString parameters.
	    	byte keyIndex = (byte) (encodedKey[19] + 1);
	    	
	    	// The result of this call is discarded; the name is decoded again inside the loop.
	    	decodeString(keyIndex, keyIndex, keyIndex).intern();
	    	
	    	// GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data.
	    	List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
	    	for (PackageInfo info : apps) {
	    		// Returns at the first match. An empty package list yields false.
	    		if ((info.packageName.equals("com.google.market"))
	    				|| (info.packageName.equals(decodeString(keyIndex, keyIndex, keyIndex).intern())))
	    			return true;
	    	}
	    	return false;
	    }        
	    
	    /**
	     * Decodes an obfuscated string from the encoded key array.
	     *
	     * @param lengthKey Selects the length of the result
	     * @param offsetKey Selects the start position in the encoded array
	     * @param startKey  Selects the first character
	     * @return Decoded string
	     */
		private static String decodeString(int lengthKey, int offsetKey, short startKey) {
			byte[] data = encodedKey;
			// Reading starts at offsetKey * 4 + 4 and the result is 19 - lengthKey * 3 bytes long,
			// so the table must hold length - 1 bytes from that start.
			int index = offsetKey * 4 + 4;
			int length = 19 - lengthKey * 3;
			int position = -1;
			// The first byte is 99 - startKey * 3. Each later byte is the previous one plus 4,
			// minus the next table byte.
			int current = 99 - startKey * 3;
			byte[] out = new byte[length];
			int last = length - 1;
			while (true) {
				position++;
				out[position] = (byte) current;
				if (position == last) {
					// With hibyte 0, this String constructor maps each byte to the char with the
					// same low 8 bits.
					return new String(out, 0);
				}
				int delta = -data[index];
				index++;
				// Example: a current value of 50 and a table byte of 10 give 50 - 10 + 4 = 44.
				current = delta + current + 4;
			}
		}      
}

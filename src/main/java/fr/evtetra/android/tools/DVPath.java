package fr.evtetra.android.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class DVPath {
	/**
	 * Ajoute un dossier au bout d'un chemin. Gère les embarras liés au / manquant entre les deux.
	 * @param path
	 * @param newSegment
	 * @return
	 */
	public final static String appendFolderToPath(String path, String newSegment){
		// If either part is null the result is null, never a path containing "null".
		if(path==null || newSegment==null){
			return null;
		}
		
		// Each part gets a trailing slash: "a" and "b" give "a/b/". A leading slash on the segment
		// is kept, so "a/" and "/b" give "a//b/".
		return formatFolder(path) + formatFolder(newSegment);
	}
	
	/**
	 * Retourne un folder correctement formaté, notamment terminé par "/" 
	 * @param folder
	 * @return
	 */
	public final static String formatFolder(String folder){
		if(folder==null){
			folder = null;
		}else if(!folder.endsWith("/")){
			folder = folder+"/";
		}
		return folder;
	}
					
	/**
	 * Permet d'obtenir l'extension d'un fichier en intégral (chemin + nom du fichier)
	 */
	public final static String getExtensionWithoutDot(String pathAndFilename){
		String extension = null;
		if(pathAndFilename!=null){	
			int dotIdx = pathAndFilename.lastIndexOf(".");
			// "archive." gives null and ".bashrc" gives "bashrc"; a dot before the last slash is
			// the folder's, so "dir.d/file" gives null.
			if(dotIdx!=-1 && dotIdx!=pathAndFilename.length()-1 && dotIdx>pathAndFilename.lastIndexOf("/")){//on a un point et ce n'est pas le dernier carac							
				extension = pathAndFilename.substring(dotIdx+1);
			}
		}
		return extension;
	}
	
	/**
	 * retourne le répertoire interne à l'application, terminé par un / (dépend du context)
	 * @param context
	 * @return
	 */
	public static String getInternalAppDir(Context context){
		// The path is built from the package name and always ends with "/".
		return "/data/data/"+context.getPackageName()+"/";
	}
	
	/**
	 * Retourne le dossier racine de la mémoire extérieure
	 * @return
	 */
	public static String getExternalStorageDirectory(){
		return  Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Obtient une adresse normée d'accès à un asset (à passer à une ImageView via setImageUri par exemple)
	 * @param filename
	 * @return
	 */
	public static Uri getAssetUri(String filename){
		return Uri.fromFile(new File(getAssetPath(filename)));
	}
	
	/**
	 * Permet d'obtenir l'adresse physique à un fichier se trouvant dans le repertoire asset de l'application
	 * @return le chemin vers le fichier désigné dans assets, préfixé par "/android_asset/"
	 */
	public static String getAssetPath(String filename){
		return "/android_asset/"+filename;
	}
	
	/**
	 * Retourne l'espace libre interne (::ex::/data/data/com.example.application/)
	 * @param context
	 * @return
	 */
	public static long getInternalSdcardFreeSpace(Context context){
		StatFs statFs = new StatFs(getInternalAppDir(context));
		statFs.restat(getInternalAppDir(context));// updating the struct with new value
		// The cast to long comes before the multiplication to avoid int overflow: 1,000,000 blocks
		// of 4096 bytes is 4,096,000,000, which is above the int maximum.
		return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
	}

	/**
	 * Retourne l'espace libre externe (sdcard)
	 * @return
	 */
	public static long getExternalSdcardFreeSpace(){
		StatFs statFs = new StatFs(getExternalStorageDirectory());
		statFs.restat(getExternalStorageDirectory());
		return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
	}
	
	/**
	 * Return true if the filename (after the last slash) has an extension
	 * @return
	 */
	public static final boolean hasExtension(String file){
		// With no slash at all, "a.txt" compares 1 > -1 and gives true. With no dot, -1 > -1 gives
		// false. A dot only in a directory, as in "dir.x/file", gives false. The file must not be
		// null.
		return file.lastIndexOf(".")>file.lastIndexOf("/");
	}
	
	/**
	 * return the file without his extension (remove all after the last dot). It doesn't remove dots before the last slash
	 * @param file
	 * @return
	 */
	public static final String fileWithoutExtension(String file){
		if(hasExtension(file)){
			int idxOfDot = file.lastIndexOf(".");		
			file = file.substring(0, idxOfDot);			
		}
		
		return file;
	}
	
	/**
	 * Extract the filename from the full path
	 * @param fullpath : the complete path
	 * @param withExtension : true to keep the extension in the filename, false to remove it
	 * @return
	 */
	public static final String extractFilename(String fullpath, boolean withExtension){
		// The extension is removed from the whole path before splitting, so only the last dot
		// after the last slash matters.
		fullpath = withExtension?fullpath:fileWithoutExtension(fullpath);
		
		// split drops trailing empty strings, so "a/b/" gives "b" and "" gives "".
		String[] tableau = fullpath.split(File.separator);	
		return tableau[tableau.length-1];
	}	
	
	/**
	 * Return the directory part of the full path, ending with the separator ("" if there is none)
	 * @param fullpath
	 * @return
	 */
	public static final String extractDirectory(String fullpath){	
		String outputReceptor = "";
		if(!fullpath.contains(File.separator)){
			outputReceptor = "";
		}else{
			// The trailing separator is kept: "/sdcard/img.png" gives "/sdcard/".
			outputReceptor = fullpath.substring(0, fullpath.lastIndexOf(File.separator)+1);
		}
		return outputReceptor;
	}
	
	/**
	 * Obtiens un Uri utilisable par un Intent par exemple pour des ressources internes (android.resource://)
	 * @param context
	 * @param resourceId
	 * @return
	 */
	public static Uri getURIForResource (Context context, int resourceId)
	{
	    /*  Return a Resources instance for your application's package. */ 
	    Resources res = context.getResources();
	    
	    /*
	     * Create a Uri from an intent to view a raw resource (NOTE:
	     * resource location is composed of the package name followed by the
	     * resource type and then the actual resource name)
	     */
	    String resourcePath = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
	                                    res.getResourcePackageName(resourceId) + "/" +
	                            res.getResourceTypeName(resourceId) + "/" +
	                            res.getResourceEntryName(resourceId );
	    
	    Log.v("DVPath", resourcePath);
	    
	    return Uri.parse(resourcePath);
	}
	
	/**
	 * Obtiens un Uri utilisable par un Intent par exemple pour des ressources internes (android.resource://)
	 * @param context
	 * @param resourceId
	 * @return
	 */
	public static Uri getURIForResourceId (Context context, int resourceId)
	{
	    /*  Return a Resources instance for your application's package. */ 
	    Resources res = context.getResources();
	    
	    /*
	     * Resource location is composed of the package name followed by the
	     * resource id
	     */
	    String resourcePath = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
	                                    res.getResourcePackageName(resourceId) + "/" + resourceId;
	    
	    Log.v("DVPath", resourcePath);
	    
	    return Uri.parse(resourcePath);
	}
	
	/**
	 * Obtiens le chemin réel interne depuis une URI d'un média
	 * @param contentUri
	 * @param c
	 * @return
	 */
	public static String getRealPathFromURI(Uri contentUri, Context c) {
		//query of the uri. form the needed path
		Cursor cursor = null;
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			// A null cursor, a missing column or an empty result all throw inside the try, and
			// null is returned.
			cursor = c.getContentResolver().query(contentUri,  proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);			
		} catch (Exception e) {
			return null;
		}finally{
			// The cursor is closed on every path, including the return from inside the try.
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
	}
}

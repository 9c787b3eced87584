/*
 * Serializes a list of MenuItem objects once into a file under the app's cache directory and
 * reports whether that file already holds data. saveSources writes only when the file is missing
 * or empty, so the first successfully saved list stays until the file is removed. hasSavedSources
 * is the check it relies on, and the class lock keeps two saves from writing at once.
 */
package com.galsaza.database;

import android.content.Context;

import com.galsaza.model.MenuItem;
import com.galsaza.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * 缓存所有Sources到本地文件中
 */
public class SourcesFileCache {
	
	public static boolean hasSavedSources(Context ctx){
		File file = getSourcesFile(ctx);
		
		if (file.exists())
		{
			return file.length() > 0;
		}
		
		return false;
	}
    
    /*
     * 获取Sources缓存文件,目录不存在时先创建目录
     */
    private static final File getSourcesFile(Context ctx){
        String localCacheDir = StorageUtils.getCacheDirPath();
        
        // The subfolder is named after the decimal hash of the package name; mkdir creates only
        // this last level, so the cache directory itself must already exist.
        File cacheDirFile = new File(localCacheDir,String.valueOf(ctx.getPackageName().hashCode()));        
        if (!cacheDirFile.exists())
        {
        	cacheDirFile.mkdir();
        }
        
        File file = new File(cacheDirFile, "all_sources_name.dat");
                
        return file;
    }
	
	public static synchronized boolean saveSources(final Context ctx, List<MenuItem> list){
		if (ctx == null)
		{
			return false;
		}
		
		if (list == null || list.size() == 0)
		{
			return false;
		}
        
        final File file = getSourcesFile(ctx);
        
        // An existing non-empty file counts as success without rewriting, even when the new list
        // differs from the stored one.
        boolean bExist = hasSavedSources(ctx);
        if (bExist)
        {
        	return true;
        }
        	
        boolean isWritted = writeSourcesFile(ctx, list, file);
        
        return isWritted;
	}
	
	private static final boolean writeSourcesFile(Context ctx, List<MenuItem> list, File file){
    	boolean isWritted = false;
        ObjectOutputStream oos;
        
        try {
			if (!file.exists())
			{
				file.createNewFile();
			}
			
			oos = new ObjectOutputStream(new FileOutputStream(file));
	        
	        // Java serialization requires the list and every MenuItem in it to be Serializable;
	        // otherwise the exception is caught and false is returned.
	        oos.writeObject(list);
	        
	        oos.close();
	        
	        isWritted = true;
        
        } catch (Exception e) {
        }

        return isWritted;
    }
}

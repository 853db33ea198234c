/*
 * Helpers that work on image files by path. One reads a file into a Base64 string, and one copies
 * a file into a per-day folder under Session.FileRoot. One shrinks an image to at most 1000 pixels
 * wide, and one turns an image upright from the EXIF orientation that getBitmapDegree supplies.
 * The shrink and rotate steps overwrite the file they read and recycle their bitmaps in finally.
 * Failures are printed or swallowed and show up as null, false or an untouched file.
 */
package com.syvador.yyyy.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;

import com.syvador.yyyy.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PicTool {
    /**
     * Returns null for a null or empty path and when opening or reading fails, because result is
     * only set after the read.
     */
    public static String imageToBase64(String path){
        if(TextUtils.isEmpty(path)){
            return null;
        }
        InputStream is = null;
        byte[] data = null;
        String result = null;
        try{
            is =new FileInputStream(path);
            //创建一个字符流大小的数组。
            data =new byte[is.available()];
            //读入数组
            is.read(data);
            //把字节转换成Base64字符串。
            result = Base64.encodeToString(data, Base64.NO_CLOSE);
        } catch(Exception e){
            e.printStackTrace();
        } finally{
            if(is != null){
                try{
                    is.close();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
	
	
    /**
     * 复制单个文件
     * @param oldPath String 原文件路径 如：c:/fqf.txt
     * @return String 新文件路径
     */
    public static String copyPic(String oldPath){
        try {
			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			 // The folder is named after today's date in yyyy-MM-dd form, so copies made on the
			 // same day share it; mkdirs also creates any missing parent folders.
			 String cp_dir=Session.FileRoot+"/"+sdf.format(new Date());
			 File dirfile=new File(cp_dir);
			 if(!dirfile.exists()){
				 dirfile.mkdirs();
			 }
			 long millis=System.currentTimeMillis();
			 // The extension keeps its dot, so "x/photo.jpg" gives ".jpg"; a path with no dot
			 // makes lastIndexOf return -1, substring throws, and the method returns null.
			 String ext=oldPath.substring(oldPath.lastIndexOf("."));
			 // A copy made in the same millisecond as an earlier one (a copy of a copy) takes the next
			 // free millis, so it never opens its own source for writing.
			 while(new File(cp_dir+"/"+"P"+millis+ext).exists()) millis++;
			 String cp_file=cp_dir+"/"+"P"+millis+ext;
			 
			 
			 // The target is created empty before the source is checked, so when oldPath does not
			 // exist the returned path names this empty file.
			 dirfile=new File(cp_file);
			 if(!dirfile.exists()){
				 dirfile.createNewFile();
			 }
			 
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(cp_file);
                // Copies in 1444-byte chunks; bytesum ends as the total size in bytes.
                byte[] buffer = new byte[1444];
                while ( (byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; //字节数 文件大小
                    System.out.println(bytesum);
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
            
            return cp_file;
        }
        catch (Exception e) {
           e.printStackTrace();
           return null;
        }

    }
	
   public static boolean picYs(String path){
       Bitmap mbmp = null; 
       Bitmap mbmp2 = null; 
       FileOutputStream out=null;
       try{
            // decodeFile gives null for a missing or undecodable file, which makes the method
            // return false without touching it.
            mbmp = BitmapFactory.decodeFile(path); 
            if(mbmp == null){ 
               if(mbmp!=null && !mbmp.isRecycled()){ 
                  mbmp.recycle(); 
               } 
               return false;
            } 
            
            
            
            int w=mbmp.getWidth();
            int h=mbmp.getHeight();
            float scaleWidth = 1.0f;
            // Only widths over 1000 are scaled, keeping the aspect ratio: a 4000x3000 image gets
            // 0.25 and comes out 1000x750, while an 800-pixel-wide image keeps its size but is
            // still re-encoded as JPEG at quality 90.
            if(w>1000){
                double scale = 1000.0/(double)w;
                scaleWidth=(float) scale;
            }

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleWidth);
            mbmp2 = Bitmap.createBitmap(mbmp, 0, 0, w, h, matrix,true); 

            // The file is opened for writing only after it has been decoded into memory, because
            // opening it truncates the original.
            out = new FileOutputStream(path);

            // 不论压缩结果如何都视为成功
            mbmp2.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return true;
       }catch(Exception e){
            e.printStackTrace();

			return false;
       }finally{
        try{
            out.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        if(mbmp!=null && !mbmp.isRecycled()){ 
           mbmp.recycle(); 
        }
        if(mbmp2!=null && !mbmp2.isRecycled()){ 
            mbmp2.recycle(); 
         }
       }
   }
   
   
   
   
    public static void picFz(String path){
        
        Bitmap bm = null;
        Bitmap nbm = null;
        FileOutputStream fos =null;

        try {
             

            bm =BitmapFactory.decodeFile(path);

            if(bm == null){ 
                if(bm!=null && !bm.isRecycled()){ 
                   bm.recycle(); 
                }
                return;
            }
            // A missing tag or unreadable EXIF gives 0, so such files are left exactly as they
            // are.
            int degree = getBitmapDegree(path);
            if(degree==0){
                 //无需旋转，原图不变
                if(bm!=null && !bm.isRecycled()){ 
                   bm.recycle(); 
                }
                return ; 
            }else{
                 int w=bm.getWidth();
                 int h=bm.getHeight();
                 Matrix matrix = new Matrix(); 
                 // Rotating through createBitmap swaps the sides for 90 and 270: a 4000x3000 image
                 // turned 90 degrees comes out 3000x4000.
                 matrix.setRotate(degree);
                 matrix.postScale(1, 1); 
                 //旋转图片 动作
                 nbm = Bitmap.createBitmap(bm, 0, 0, w, h, matrix,true); 
                 
            } 
            
            
    
             
            fos = new FileOutputStream(path);

				// Quality 100 keeps re-encoding loss small; the JPEG written by Bitmap.compress
				// carries no EXIF orientation, so a later call reads degree 0 and does not rotate
				// it again.
				nbm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
    
         
        } catch (Exception e) { 
                //忽略异常
            }finally{
                try {
                    fos.flush();
                    fos.close();
                }catch (Exception e) { 
     //关流 
                } 
                
                if(bm!=null && !bm.isRecycled()){ 
                   bm.recycle(); 
                }
                if(nbm!=null && !nbm.isRecycled()){ 
                    nbm.recycle(); 
                 }
             }
       
    }
 
   public static int getBitmapDegree(String path) {
       int degree = 0;
       try {
    // 从指定路径下读取图片，并获取其EXIF信息
        ExifInterface exifInterface = new ExifInterface(path);
        // 获取图片的旋转信息
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
        // Only the three pure rotation values map to degrees; normal, undefined and the mirrored
        // orientations all leave 0, as does an exception while reading the file.
        switch (orientation) {
         case ExifInterface.ORIENTATION_ROTATE_90:
          degree = 90;
          break;
         case ExifInterface.ORIENTATION_ROTATE_180:
          degree = 180;
          break;
         case ExifInterface.ORIENTATION_ROTATE_270:
          degree = 270;
          break;
        }
       } catch (Exception e) {
        e.printStackTrace();
       }
       return degree;
   }
   
   
}

/*
 * Shared UI settings and helpers. They map a font index and style flags to a bundled asset path,
 * name or Typeface, and animate a view's layout height or width through HeightProperty and
 * WidthProperty. They also test the device model and API level, format durations and heap figures,
 * and gather diagnostics. For feedback, writeLogcatToFile dumps the system log to a fixed file,
 * zipLogFile gzips that file beside it, and sendFeedbackEmail can attach the resulting path. The
 * public static fields are process-wide mutable state that any caller can change.
 */
package com.cyrotro.picplaypost.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Toast;

import co.mixcord.picplaypost.china.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.zip.GZIPOutputStream;

/**
 * Class that provides a bunch of convenience methods for manipulating the UI
 */
public class UIUtils {
	public enum AdType {
	  Google, MoPub
	}

	public static AdType adType = AdType.Google;
	private static final String logTag = null;
	
	public static boolean showSplash = true;
	
	public static int softwareDecoderCount = 0;
	public static int hardwareDecoderCount = 0;
	
	/**
	 * Takes the last path segment of getFontPath's result and drops ".ttf". For example, index 0
	 * with bold gives "fonts/Roboto/Roboto-Bold.ttf", then "Roboto-Bold.ttf", then "Roboto-Bold".
	 * Only getTypeface checks for the null path of an unknown index.
	 */
	public static String getFontName(Context context, int fontIndex, boolean bold, boolean italics) {
        String fontPath = getFontPath(context, fontIndex, bold, italics);
        Uri fontUri = Uri.parse(fontPath);
        String fontFileName = fontUri.getLastPathSegment();
        // Only the .ttf extension is removed, so an .otf font such as index 6 keeps it, giving
        // "Beon-Regular.otf".
        fontFileName = fontFileName.replace(".ttf", "");
        return fontFileName;
    }
	  
    /**
     * Maps indexes 0 through 27 to font asset paths. Indexes 0 and 5 choose among regular, bold,
     * italic and bold-italic files, with both flags together taking bold-italic.
     */
    public static String getFontPath(Context context, int fontIndex, boolean bold, boolean italics) {
        String fontPath = null;
        switch (fontIndex) {
          case 0:
            fontPath =  "fonts/Roboto/Roboto-Regular.ttf";
            if (bold && italics)
              fontPath =  "fonts/Roboto/Roboto-BoldItalic.ttf";
            else if (bold)
              fontPath =  "fonts/Roboto/Roboto-Bold.ttf";
            else if (italics)
              fontPath =  "fonts/Roboto/Roboto-Italic.ttf";
            break;
          case 1:
            fontPath =  "fonts/Roboto/Roboto-Thin.ttf";
            // Indexes 1 to 4 have only italic variants, so the bold flag is ignored for them.
            if (italics)
              fontPath = "fonts/Roboto/Roboto-ThinItalic.ttf";
            break;
          case 2:
            fontPath =  "fonts/Roboto/Roboto-Light.ttf";
            if (italics)
              fontPath =  "fonts/Roboto/Roboto-LightItalic.ttf";
            break;
          case 3:
            fontPath =  "fonts/Roboto/Roboto-Medium.ttf";
            if (italics)
              fontPath = "fonts/Roboto/Roboto-MediumItalic.ttf";
            break;
          case 4:
            fontPath =  "fonts/Roboto/Roboto-Black.ttf";
            if (italics)
              fontPath = "fonts/Roboto/Roboto-BlackItalic.ttf";
            break;
          case 5:
            fontPath =  "fonts/RobotoCondensed/RobotoCondensed-Regular.ttf";
            if (bold && italics)
              fontPath =  "fonts/RobotoCondensed/RobotoCondensed-BoldItalic.ttf";
            else if (bold)
              fontPath =  "fonts/RobotoCondensed/RobotoCondensed-Bold.ttf";
            else if (italics)
              fontPath =  "fonts/RobotoCondensed/RobotoCondensed-Italic.ttf";
            break;
          case 6:
            // From here on each index has a single file, and both style flags are ignored.
            fontPath =  "fonts/Beon/Beon-Regular.otf";
            // no italic / bold, sadly
            break;
          case 7:
        	fontPath = "fonts/Brivido/Brivido.ttf";
            break;
          case 8:
            fontPath = "fonts/Brivido/Brivido_regular.ttf";
            break;
          case 9:
            fontPath = "fonts/d-puntillas-B-to-tiptoe/d-puntillas-B-to-tiptoe.ttf";
            break;
          case 10:
            fontPath = "fonts/Dashley/Dashley.ttf";
            break;
          case 11:
            fontPath = "fonts/Dotrice/Dotrice-Bold.otf";
            break;
          case 12:
            fontPath = "fonts/Dotrice/Dotrice-Bold-Condensed.otf";
            break;
          case 13:
            fontPath = "fonts/Dotrice/Dotrice-Bold-Expanded.otf";
            break;
          case 14:
            fontPath = "fonts/Dotrice/Dotrice-Condensed.otf";
            break;
          case 15:
            fontPath = "fonts/Dotrice/Dotrice-Expanded.otf";
            break;
          case 16:
            fontPath = "fonts/Dotrice/Dotrice-Regular.otf";
            break;
          case 17:
        	fontPath = "fonts/Hobby-of-night/Hobby-of-night.ttf";
            break;
          case 18:
            fontPath = "fonts/j-m-nexus-grotesque/J.M.Nexus-Grotesque.ttf";
            break;
          case 19:
            fontPath = "fonts/Megrim/Megrim.ttf";
            break;
          case 20:
            fontPath = "fonts/Modulo/Modulo.otf";
            break;
          case 21:
            fontPath = "fonts/Otfpoc/otfpoc.otf";
            break;
          case 22:
            fontPath = "fonts/Pecita/Pecita.otf";
            break;
          case 23:
            fontPath = "fonts/press-start/PressStart2P.ttf";
            break;
          case 24:
            fontPath = "fonts/SansGuiltWafer/SansGuiltWafer.ttf";
            break;
          case 25:
            fontPath = "fonts/SerreriaExtravagante/SerreriaExtravagante.otf";
            break;
          case 26:
            fontPath = "fonts/SerreriaSobria/SerreriaSobria.otf";
            break;
          case 27:
            fontPath = "fonts/StopmotionDecember11/StopmotionDecember11.ttf";
            break;
        }
        // Any index outside 0 to 27, including negatives, matches no case and returns null.
        return fontPath;
    }
    
    public static Typeface getTypeface(Context context, int fontIndex, boolean bold, boolean italics) {
    	String fontPath = getFontPath(context, fontIndex, bold, italics);
    	// The null check turns an unknown index into a null Typeface instead of passing a null
    	// path to createFromAsset.
    	return (fontPath != null)
    			? Typeface.createFromAsset(context.getAssets(), fontPath)
    			: null;
    }
	
	/**
	 * Animates the height of a view from its current value to a given one.
	 * @param view the view to animate.
	 * @param finalHeight the height to animate to.
	 * @param listener a animator listener to add to the animation.
	 */
	public static void animateHeight(final View view, final int finalHeight,
			Animator.AnimatorListener listener) {
		// Property animation needs API 14. On older devices the height is set at once and the
		// listener is never called.
		if (isIcsOrLater()) {
			runHeightAnimation(view, finalHeight, listener);
		} else {
			// Fall back to setting the height immediately
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.height = finalHeight;
			// Changing the layout params alone does not resize the view. requestLayout makes the
			// parent measure and place it again.
			view.requestLayout();
		}
	}
	
	/**
	 * Runs the animation of a view changing in height from one value to another.
	 * @param view the view to animate.
	 * @param finalHeight the target height to animate to.
	 * @param listener a animation listener to add to the animation.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static void runHeightAnimation(final View view, final int finalHeight, Animator.AnimatorListener listener) {
		// The name is only a label. ObjectAnimator reads and writes through HeightProperty's get
		// and set, not through reflection on a method with that name.
		HeightProperty viewHeight = new HeightProperty(Integer.class, "viewLayoutHeight");
	    AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
		
	    // The start value is the measured pixel height, not the layout-param height, so a view
	    // sized by wrap-content or match-parent still animates from its real size. At the end, the
	    // layout param holds finalHeight as a fixed pixel value.
	    ObjectAnimator valAnimator = ObjectAnimator.ofInt(view, viewHeight, view.getHeight(), finalHeight);
	    valAnimator.setInterpolator(interpolator);
	    
	    if (listener != null)
	    	valAnimator.addListener(listener);
	    
	    // start returns at once. The height changes on later frames, easing in and out over the
	    // animator's default duration.
	    valAnimator.start();
	}
	
	/**
	 * Runs the animation of a view changing in width from one value to another.
	 * @param view the view to animate.
	 * @param finalWidth the target width to animate to.
	 * @param listener a animation listener to add to the animation.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void animateWidth(final View view, final int finalWidth, Animator.AnimatorListener listener) {
		// Same scheme as runHeightAnimation, but for width through WidthProperty, starting from
		// the measured pixel width.
		WidthProperty viewWidth = new WidthProperty(Integer.class, "viewLayoutWidth");
	    AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
		
	    ObjectAnimator valAnimator = ObjectAnimator.ofInt(view, viewWidth, view.getWidth(), finalWidth);
	    valAnimator.setInterpolator(interpolator);
	    
	    if (listener != null)
	    	valAnimator.addListener(listener);
	    
	    valAnimator.start();
	}
	
	/**
	 * Returns whether or not the device is using ICS or later Android version
	 */
	public static boolean isIcsOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
 
	/**
	 * Loaded from the custom_resolutions_models array on the first isCustomResolutionDevice call
	 * and kept for the process. Assigning it beforehand replaces the resource list, and resetting
	 * it to null makes the next call reload it.
	 */
	public static String[] customResolutionModels = null;
    public static boolean isCustomResolutionDevice(Context context) {
        String model = Build.MODEL;
        boolean isCustom = false;
        if (customResolutionModels == null)
        {
        	customResolutionModels = context.getResources().getStringArray(R.array.custom_resolutions_models);
        }
        
        for(String m : customResolutionModels){
            // The whole model string must match, ignoring case. A listed "ABC-1" matches "abc-1"
            // but not "ABC-1X".
            if(model.equalsIgnoreCase(m)){
                isCustom = true;
                break;
            }
        }   
      return isCustom;
    }
    
    public static boolean isGalaxyS4Variant() {
        String model = Build.MODEL;
        // Matching uses substrings of the upper-cased model, so a listed code followed by a
        // suffix, such as "GT-I9505G", also counts.
        if(model.toUpperCase().contains("GT-I9500") || 
    		model.toUpperCase().contains("GT-I9505") || 
    		model.toUpperCase().contains("GT-I9505") || 
    		model.toUpperCase().contains("GT-I9506") || 
    		model.toUpperCase().contains("SGH-M919") || 
    		model.toUpperCase().contains("SCH-I545")){
    		return true;
        }


      return false;
    }
    
    /**
     * Builds an ACTION_SEND intent addressed to the feedback_to string, with the feedback_subject
     * format as subject and feedback_template as body. A non-null zipFileName is attached as a
     * file URI.
     */
    public static void sendFeedbackEmail(Context context, String zipFileName) {
        int version = android.os.Build.VERSION.SDK_INT;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String buildName = "";
        try {
        	buildName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException nnfe) { }
        // Adds the manufacturer only when the model does not already start with it, matching case
        // exactly. Manufacturer "Maker" with model "M1" gives "Maker M1", while model "Maker M1"
        // stays as is.
        String devicename = (!model.startsWith(manufacturer))
                ? manufacturer + " " + model : model;
        
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.feedback_to)}); 
        // The format gets the version name, the integer API level and the device name in that
        // order, so the resource needs three placeholders in that order.
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.feedback_subject), buildName, version, devicename));
        emailIntent.setType("plain/text"); 
        
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.feedback_template));
        if (zipFileName != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + zipFileName));
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // startActivity throws ActivityNotFoundException when no app handles the intent, and
        // nothing here catches it.
        context.startActivity(emailIntent);
    }
    
    /**
     * Gzips the log from writeLogcatToFile into a sibling file with ".gz" appended, for example
     * ".../PicPlayPost/picplaypost.log.gz". Each failing step shows the toast_zip_error toast,
     * logs, and returns null. If the dump itself fails, the method returns null with no toast.
     */
    public static File zipLogFile(Context context) {
    	File logFile = null;
        File zipFile = null;
        
        File logcatFile = writeLogcatToFile();
        if (logcatFile != null) {
        	byte[] buffer = new byte[8192];
            FileOutputStream fos = null;
            FileInputStream logReader = null;
            GZIPOutputStream gzipOut = null;
            try {
                logFile = logcatFile;
                zipFile = new File(logFile + ".gz");
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                zipFile.createNewFile();
                fos = new FileOutputStream(zipFile);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, context.getString(R.string.toast_zip_error), Toast.LENGTH_LONG).show();
                Log.e(logTag, "Exception - could not create .gz file");
                return null;
            }

            try {

                logReader = new FileInputStream(logFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(context, context.getString(R.string.toast_zip_error), Toast.LENGTH_LONG).show();
                Log.e(logTag, "Exception - could not open current log file");
                return null;
            }

            try {
                // The gzip stream wraps fos, so closing it also closes the file stream.
                gzipOut = new GZIPOutputStream(fos);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, context.getString(R.string.toast_zip_error), Toast.LENGTH_LONG).show();
                Log.e(logTag, "Exception - could not open gzip stream");
                return null;
            }

            int length;
            try {
                // Reads in 8 KB chunks and writes only the count read, since the last read is
                // usually partial.
                while ((length = logReader.read(buffer, 0, buffer.length)) != -1) {
                    gzipOut.write(buffer, 0, length);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, context.getString(R.string.toast_zip_error), Toast.LENGTH_LONG).show();
                Log.e(logTag, "Exception in gzip streaming");

                try {
                    logReader.close();
                    gzipOut.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return null;
            }

            try {
                logReader.close();
                // Closing the gzip stream writes the gzip trailer. Without the close, the archive
                // would be incomplete.
                gzipOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

       return zipFile;
    }
    
    
    /**
     * Dumps the current system log into PicPlayPost/picplaypost.log under the external storage
     * root, creating the folder and file when they are absent. It returns that file, or null when
     * the file cannot be created or the dump cannot be read or written.
     */
    public static File writeLogcatToFile() {
    	File logfileDir = null;
    	File logfile = null;
    	
    	String extRoot = Environment.getExternalStorageDirectory().toString();
    	logfileDir = new File(extRoot + "/" + "PicPlayPost");
    	if (!logfileDir.exists()) {
    		logfileDir.mkdirs();
    	}
    	logfile = new File(logfileDir.getAbsolutePath()+"/picplaypost.log");
    	if (!logfile.exists()) {
    		try {
    			logfile.createNewFile();
    		} catch (IOException e) {
    			e.printStackTrace();
    			return null;
    		} catch (Exception e) {
    			e.printStackTrace();
    			return null;
    		}
    	}
    	
    	BufferedReader inputReader = null;
    	PrintWriter pwOutputWriter = null;
    	try {
	    	// PrintWriter on a File truncates it, so each call leaves only the latest dump.
	    	pwOutputWriter = new PrintWriter(logfile);
	    	// The -d flag makes logcat print its buffer and exit instead of streaming, which lets
	    	// the read loop end. threadtime adds date, time, and process and thread ids to each
	    	// line.
	    	Process p = java.lang.Runtime.getRuntime().exec("logcat -d -v threadtime");
	    	inputReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
	    	 
	    	String line = "";
	    	while ((line = inputReader.readLine()) != null) {
	    		pwOutputWriter.println(line);
	    	}
	    	 
    	} catch (IOException e) {
    		e.printStackTrace();
    		Log.d(logTag, "Could not write logfiles");
    		return null;
    	} finally {
    		// Both closes run on success and on failure. A failure closing the reader is ignored,
    		// and closing the PrintWriter flushes the copied lines to the file.
    		if (inputReader != null) 
	    	{
		    	try {
		    		inputReader.close();
				} catch (IOException e) {
				}
	    	}
	    	if(pwOutputWriter != null)
	    		pwOutputWriter.close();
    	} 
    	 
    	return logfile;
    }
    
    /**
     * Turns milliseconds into "MM:SS", dropping the leftover milliseconds. For example, 125000
     * gives 125 seconds, which is 2 minutes 5 seconds, shown as "02:05".
     */
    public static String formatDuration(long durationMs)
    {
        long duration = durationMs / 1000;
        int minutes = (int) Math.floor(duration/60.0);
        int seconds = (int) (duration % 60.0F);
        String minStr = minutes + "";
        String secStr = seconds + "";
        // Minutes are padded to two digits but never capped, so 6000000 ms gives "100:00".
        if (minStr.length() > 1)
        	minStr = minStr + ":";
        else
        	minStr = "0" + minStr + ":";
        // For non-negative input, seconds are 0 to 59, so at most one zero is added and 5 becomes
        // "05".
        if (secStr.length() > 1)
            secStr = seconds + "";
        else
        	secStr = "0" + seconds + "";
        return minStr+secStr;
    }
    
    public static void logHeapUsage(String tag)
    {
    	DecimalFormat decimalFormat = new DecimalFormat("#.##");
        // Bytes per megabyte. A max heap of 201326592 bytes logs as "192MB", with up to two
        // decimals from the #.## pattern.
        int n = 1048576;
    	
        Log.d(tag, "Heap Memory Max/Total/Free : " 
        		+ decimalFormat.format(((double)Runtime.getRuntime().maxMemory() / n)) + "MB" 
        		+ "/"
        		+ decimalFormat.format(((double)Runtime.getRuntime().totalMemory() / n)) + "MB" 
        		+ "/"
        		+ decimalFormat.format(((double)Runtime.getRuntime().freeMemory() / n)) + "MB");
    	
    }
    
    public static int defaultTextColor = Color.rgb(89, 87, 87);
     
}

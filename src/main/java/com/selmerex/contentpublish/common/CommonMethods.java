package com.selmerex.contentpublish.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.selmerex.contentpublish.R;

import database.BackupContract;
import database.ContentPublishStatusHelper;
import database.QueryHelpers;
import database.ShareContract;

import contentpublish.service.ContentPublishService;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.BinaryConstants;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import util.Logger;

public class CommonMethods {

    private static final String TAG = "CommonMethods";

    private static final String[] ongoingStatusArgs = {"uploadOngoing"};

    /**
     * Maps a share activity class name to its backup class. Unknown names give an empty string,
     * and a null name throws.
     */
    public static String mapActivityToBackup(String activityName) {
        switch (activityName) {
            case "com.selmerex.contentpublish.dropbox.DropboxActivity":
                activityName = "com.selmerex.contentpublish.dropbox.DropboxBackup";
                break;
            case "com.selmerex.contentpublish.baidu.BaiduActivity":
                activityName = "com.selmerex.contentpublish.baidu.BaiduBackup";
                break;
            case "com.selmerex.contentpublish.flickr.FlickrActivity":
                activityName = "com.selmerex.contentpublish.flickr.FlickrBackup";
                break;
            case "com.selmerex.contentpublish.onedrive.OneDriveActivity":
                activityName = "com.selmerex.contentpublish.onedrive.OneDriveBackup";
                break;
            default:
                activityName = "";
                break;
        }
        return activityName;
    }

    public static void sendInformDelete(Context context, String path) {
        Logger.debug(TAG, "sendIntentInformDelete pathToFile " + path);
        Intent intent = new Intent("com.selmerex.backupmanager.INTENT_INFORM_DELETE");
        intent.putExtra("filePath", path);
        intent.setClass(context, ContentPublishService.class);
        context.startService(intent);
    }

    public static void startUploadService(Context context, String action, ContentPublishStatusHelper
            errorStatusHelper, int databaseTargetId, boolean isBackup) {
        Intent intent = new Intent(context, ContentPublishService.class);
        intent.setAction(action);
        intent.putExtra("EXTRA_DATABASE_ID", databaseTargetId);
        intent.putExtra("com.selmerex.contentpublish.INTENT_EXTRA_IS_BACKUP", isBackup);
        if (errorStatusHelper != null) {
            intent.putExtra("uploadErrorInfoToEndUser",
                    errorStatusHelper.toString());
        }
        context.startService(intent);
    }

    /**
     * Accesses a bitmap file and rescales it to match the width and height given as
     * parameters.
     *
     * @param fileName The path to the image that should be accessed
     * @param width    which is passed to the display layout
     * @param height   which is passed to the display layout
     * @return the decoded or rescaled bitmap, NULL otherwise
     */
    private static Bitmap decodeSampledBitmap(String fileName, int width, int height) {

        if ((fileName.length() == 0) || width == 0 || height == 0) {
            return null;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the image dimensions into the options
        BitmapFactory.decodeFile(fileName, options);

        final int imageHeight = options.outHeight;
        final int imageWidth = options.outWidth;

        // The sample size is the larger ceiling of the two ratios, so the decoded image fits
        // within both bounds. For example, a 4000x3000 image aimed at 200x200 gives ratios of 15
        // and 20, so inSampleSize is 20. When the image is already smaller than the target in both
        // directions, the default sample size of 1 is kept.
        final float heightRatio = (float) imageHeight / height;
        final float widthRatio = (float) imageWidth / width;

        int heightSampleSize = (int) Math.ceil(heightRatio);
        int widthSampleSize = (int) Math.ceil(widthRatio);

        if (heightSampleSize > 1 || widthSampleSize > 1) {
            if (heightSampleSize > widthSampleSize) {
                options.inSampleSize = heightSampleSize;
            } else {
                options.inSampleSize = widthSampleSize;
            }
        }
        // This must be reset, or the second decode would again return only bounds and no pixels.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(fileName, options);
    }

    /**
     * @param context      The application context
     * @param fileCount    The number of files that are waiting for upload
     * @param serviceInfo  optionally exactly three values: the service name, the service
     *                     type and the upload operation, which are added to the intent
     */
    public static void sendSmartWifiInform(Context context, int fileCount, String... serviceInfo) {
        Logger.info(TAG, "Sending intent to smartwifi: itemCount=" + fileCount);
        Intent intent =
                new Intent();
        intent.putExtra("pendingUploads", fileCount);
        intent.setAction("com.selmerex.smartwifi." +
                "INFORM_SMARTWIFI");

        // The intent works with / without the rest of the parameters
        if (serviceInfo.length == 3) {
            intent.putExtra("serviceName", serviceInfo[0]);
            intent.putExtra("serviceType", serviceInfo[1]);
            intent.putExtra("operation", serviceInfo[2]);
        }

        // We're specifying the receiver here:
        intent.setComponent(new ComponentName("com.selmerex.smartwifi",
                "com.selmerex.smartwifi.SmartWifiReceiver"));
        context.sendBroadcast(intent);
    }

    public static void showToast(Context context, String text) {
        Resources resources = context.getResources();
        float margin = resources.getDimension(R.dimen.toast_margin);
        showToastAtMargin(context, text, margin);
    }

    public static void showToastAtMargin(Context context, String text, float margin) {
        Toast toast = new Toast(context);
        View toastLayout = View.inflate(context, R.layout.toast_layout, null);
        TextView textView = toastLayout.findViewById(R.id.custom_toast_text);
        textView.setText(text);
        toast.setView(toastLayout);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) margin);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    public static void updateAllDoneForService(Context context, long groupId, String service,
                                               boolean allDone) {
        ContentValues contentValues = new ContentValues();
        if (allDone) {
            contentValues.put("allDone", 1);
        } else {
            contentValues.put("allDone", 0);
        }

        // These three services are updated across all groups, and groupId is ignored for them.
        if (service.equals("com.selmerex.contentpublish.emailshare.EmailShareActivity")
                || service.equals("com.selmerex.contentpublish.facebook.FacebookActivity")
                || service.equals("com.selmerex.contentpublish.weibo.WeiboActivity")) {
            // For these services all entries of the service are updated, regardless of group
            context.getContentResolver().update(ShareContract.Shares.CONTENT_URI, contentValues,
                    "uploadToService=?",
                    new String[]{service});
        } else {
            context.getContentResolver().update(ShareContract.Shares.CONTENT_URI, contentValues,
                    "groupId = ? AND "
                            + "uploadToService=?",
                    new String[]{String.valueOf(groupId), service});
        }
    }

    /**
     * Marks all backup items with the given group ID as done and updates their modification
     * time.
     *
     * @param context The application context
     * @param groupId The ID for the related upload group
     */
    public static void markGroupAllDone(Context context, long groupId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("allDone", 1);
        contentValues.put("timeModified",
                System.currentTimeMillis());
        String where = "groupId = ?";
        String[] whereArgs = new String[]{String.valueOf(groupId)};
        context.getContentResolver().update(BackupContract.Backups.CONTENT_URI, contentValues,
                where, whereArgs);
    }

    /**
     * Updates the number of bytes uploaded for an upload entry in the database
     *
     * @param context    The application context
     * @param bytesSent  The new number of bytes that has been uploaded
     * @param uploadId   The ID that identifies the upload
     * @param isBackup   Indicates whether this action targets a backup or a share
     */
    public static void updateUploadProgress(Context context, int bytesSent, int uploadId
            , boolean isBackup) {

        // Backups are matched by their _id column, shares through the item URI
        int count;
        if (isBackup) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("amountOfDataUploaded",
                    bytesSent);
            contentValues.put("timeModified",
                    System.currentTimeMillis());
            count = context.getContentResolver().update(BackupContract.Backups.CONTENT_URI,
                    contentValues,
                    "_id=?", new String[]{String.valueOf(uploadId)});
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("amountOfDataUploaded",
                    bytesSent);
            contentValues.put("timeModified",
                    System.currentTimeMillis());
            // Shares are addressed by an item URI, so no selection is needed.
            count = context.getContentResolver().update(ShareContract.Shares.uriForId(uploadId),
                    contentValues,
                    null, null);
        }

        // No row was matched, so the service is started again to pick up any upload that may have
        // stalled.
        if (count == 0) {
            Logger.debug(TAG, "updateUploadProgress, no item to update");
            // Starting the service here in case the upload hangs.
            Intent i = new Intent(context, ContentPublishService.class);
            context.startService(i);
        }
    }

    /**
     * Checks if there is Internet connection by trying to open a socket to Google DNS, or to the
     * address that the system properties contentpublish.dns.host and contentpublish.dns.port give.
     *
     * @return True if connection available, otherwise false.
     */
    public static boolean isInternetAvailable() {
        // This is a TCP connect to port 53 with a one-second timeout, so it blocks the calling
        // thread and must not run on the main thread.
        int dnsPort = Integer.getInteger("contentpublish.dns.port", 53);
        String dnsHost = System.getProperty("contentpublish.dns.host", "8.8.8.8");
        InetSocketAddress socketAddress = new InetSocketAddress(dnsHost, dnsPort);
        try (Socket socket = new Socket()) {
            int timeoutMs = 1000;
            socket.connect(socketAddress, timeoutMs);
            socket.close();
            return true;
        } catch (IOException e) {
            Logger.debug(TAG, "Connection failed: " + e);
            return false;
        }
    }

    /**
     * Generates a signature using HMAC-SHA1
     *
     * @param data The data that needs to be signed
     * @param key  The key with which the data is signed
     * @return The Base64 encoded signature
     */
    public static String hmacSha1Base64(String data, String key)
            throws InvalidKeyException, NoSuchAlgorithmException {

        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8)
                , "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        // The key is encoded as UTF-8, but the data uses the platform default charset. NO_WRAP
        // keeps the Base64 output on a single line.
        byte[] rawHmac = mac.doFinal(data.getBytes());
        return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
    }

    /**
     * Copies a file inside the application data folder
     *
     * @param context                 The application context to get the filesDir from
     * @param sourceRelativePath      The path of the source file, relative to the app data folder
     * @param destinationRelativePath The path of the target file, relative to the app data folder
     */
    public static void copyDataFile(Context context, String sourceRelativePath,
                                    String destinationRelativePath) {
        // The relative paths are appended directly to the parent of filesDir, so they need a
        // leading separator, for example "/files/a.db".
        String pathToFile =
                context.getFilesDir().getParentFile().getPath();
        CommonMethods.copyFile(pathToFile + sourceRelativePath, pathToFile
                + destinationRelativePath);
    }

    /**
     * Checks the exif data of the image found from first parameter, and outputs the exif
     * into the file given as second parameter, if any is found.
     *
     * @param image_a  Image from which first the Exif data is read and then copied from.
     * @param image_b  Image where the exif data is to be copied to.
     * @return TRUE if writing Exif data was successful, FALSE otherwise
     */
    public static boolean rewriteExifData(File image_a, File image_b) {

        OutputStream os = null;
        String pathOfImageB = image_b.getAbsolutePath();
        String tempPath = pathOfImageB + ".tmp";
        File image_c = null;

        boolean exifWriteSuccessful = false;

        try {
            image_c = new File(tempPath);

            TiffOutputSet exif_a;
            TiffOutputSet exif_b;

            exif_a =
                    readExifOutputSet(image_a, BinaryConstants.BYTE_ORDER_INTEL);
            exif_b =
                    readExifOutputSet(image_b, exif_a.byteOrder);

            // Nothing is written when the byte orders of the two images differ
            if (exif_a.byteOrder == exif_b.byteOrder) {
                exif_b.getOrCreateExifDirectory();
                List<TiffOutputDirectory> directories = exif_a.getDirectories();

                for (int di = 0; di < directories.size(); di++) {
                    TiffOutputDirectory exifDirectory_a = directories.get(di);
                    TiffOutputDirectory exifDirectory_b =
                            findOrAddItem(exif_b, exifDirectory_a);
                    if (exifDirectory_b != null) {
                        List<TiffOutputField> fields_a = exifDirectory_a.getFields();
                        // Each field from A replaces any field with the same tag in B. Tags that
                        // exist only in B are kept.
                        for (int fi = 0; fi < fields_a.size(); fi++) {
                            TiffOutputField field_a = fields_a.get(fi);
                            exifDirectory_b.removeField(field_a.tag);

                            exifDirectory_b.add(field_a);
                        }
                    }
                }

                // The output goes to "<target>.tmp" first, and the target is replaced only after
                // the rewrite has fully closed. If the delete or the rename fails, the finally
                // block removes the leftover temp file.
                os = new BufferedOutputStream(new FileOutputStream(image_c));

                ExifRewriter rewriteExif = new ExifRewriter();
                rewriteExif.updateExifMetadataLossless(image_b, os, exif_b);
                os.close();

                // Replace the target image with the rewritten temp file
                if (image_b.delete()) {
                    boolean renamed = image_c.renameTo(image_b);
                    Logger.debug(TAG, "Temp exif file renamed: " + renamed);
                }
                // This is set even when the target could not be deleted, so true means the rewrite
                // ran, not that the target was replaced.
                exifWriteSuccessful = true;
            }
        } catch (ImageReadException | ImageWriteException | IOException e) {
            Logger.exception(TAG, "IO exception ", e);
            // The return inside catch still runs the finally block, so the stream is closed and
            // the temp file is removed on errors too.
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.exception(TAG, "IO exception ", e);
                }
            }
            if (image_c != null && image_c.exists()) {
                Logger.debug(TAG,
                        "Temp exif file deleted: " + image_c.delete());
            }
        }
        return exifWriteSuccessful;
    }

    private static void copyFile(String inputFileAbsolutePathName,
                                 String outputFileAbsolutePathName) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            File source = new File(inputFileAbsolutePathName);
            File dest = new File(outputFileAbsolutePathName);
            inChannel = new FileInputStream(source).getChannel();
            outChannel = new FileOutputStream(dest, false).getChannel();

            // The copy starts at position 0, and the destination was opened without append, so an
            // existing file is replaced. Failures are only logged and nothing is reported to the
            // caller.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            inChannel.close();
            outChannel.close();
        } catch (IOException e) {
            Logger.error(TAG, "File copy failed: " + e);
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
                Logger.error(TAG, "IO closing failed: " + e);
            }
        }
    }

    /**
     * Helper method that is called to save a bitmap that is in question to a temp file.
     *
     * @param bitmap        The rescaled Bitmap that is saved to a temp file for upload
     * @param tempFilePaths List of created temp files that need to be deleted when upload
     *                      from a temp file has completed
     * @return A File object that references the image
     */
    public static File saveBitmapToTempFile(Bitmap bitmap, ArrayList<String> tempFilePaths) {
        File imageFile;
        try {

            // The path is recorded so the caller can delete the file after upload. deleteOnExit is
            // only a fallback.
            imageFile = File.createTempFile("temp_image", ".jpg");
            imageFile.deleteOnExit();
            tempFilePaths.add(imageFile.getAbsolutePath());
        } catch (IOException exep) {
            Logger.exception(TAG, "Couldn't create temp file ", exep);
            return null;
        }
        try {
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {

                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                Logger.debug(TAG, "Temporal image file created.");
            } catch (FileNotFoundException exep) {
                Logger.exception(TAG, "File not found ", exep);
                imageFile = null;
            }
        } catch (IOException exep) {
            Logger.exception(TAG, "Couldn't create temp file ", exep);
            imageFile = null;
        } finally {
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
        return imageFile;
    }

    /**
     * Deletes the given file, or all files below the given directory.
     *
     * @param fileOrDirectory the File object from which deletion is started
     */
    public static void deleteRecursively(File fileOrDirectory) {
        // For a directory, only its contents are deleted; the directory itself and its
        // subdirectories remain. Delete failures are silent.
        if (fileOrDirectory.isDirectory()) {
            File[] fileList = fileOrDirectory.listFiles();
            if (fileList != null) {
                for (File child :
                        fileList) {
                    if (child.isDirectory()) {
                        deleteRecursively(child);
                    } else {
                        if (child.delete()) {
                            Logger.debug(TAG, "Deleted file " + child.getAbsolutePath());
                        }
                    }
                }
            }
        } else {
            if (fileOrDirectory.delete()) {
                Logger.debug(TAG, "Deleted file " + fileOrDirectory.getAbsolutePath());
            }
        }
    }

    public static boolean fileExists(String filePath) {

        // Strings containing "content" are URL-decoded, which also turns '+' into a space. Other
        // strings are decoded with Uri.decode only when they contain '%'.
        if (filePath.contains("content")) {
            try {
                filePath = URLDecoder.decode(filePath, "UTF-8");
            } catch (IOException e) {
                Logger.exception(TAG, "Failed to handle " + filePath, e);
            }
        } else if (filePath.contains("%")) {
            filePath = Uri.decode(filePath);
        }
        return new File(filePath).exists();
    }

    private static String saveUriToThumbnailFolder(Context context, Uri imageUri,
                                                   File theFile) {

        boolean folderExists = true;
        String filePath = null;
        FileOutputStream fileWriter = null;

        Resources resources = context.getResources();

        File path =
                new File(
                        Environment.getExternalStorageDirectory() + File.separator +
                                resources.getString(R.string.cp_temp_folder_for_images_and_thumbnails));

        if (!path.exists()) {
            folderExists = path.mkdirs();
        }
        if (folderExists) {

            try {
                // The ".nomedia" marker keeps media scanners from indexing the copied images and
                // thumbnails.
                File noMedia = new File(path.getPath() + "/" + ".nomedia");
                if (!noMedia.exists()) {
                    noMedia.createNewFile();
                }
                context.grantUriPermission("com.selmerex.contentpublish",
                        imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                InputStream iStream = context.getContentResolver().openInputStream(imageUri);
                if (iStream != null) {

                    // The name is URL-decoded and only its last path segment is kept. The
                    // canonical parent check below then rejects any name that would resolve
                    // outside the thumbnail folder.
                    File outputFile = new File(path.getPath()
                            + "/"
                            + new File(URLDecoder.decode(theFile.getName(), "UTF-8")).getName());
                    if (!path.getCanonicalFile().equals(
                            outputFile.getCanonicalFile().getParentFile())) {
                        iStream.close();
                        throw new IOException("Invalid file name: " + theFile.getName());
                    }

                    // The first buffer's size comes from available(), which is only an estimate,
                    // and one read may return less, so the rest is read to the stream's end.
                    byte[] inputData = new byte[iStream.available()];
                    int count = iStream.read(inputData);
                    if (-1 != count) {
                        fileWriter = new FileOutputStream(outputFile);
                        fileWriter.write(inputData, 0, count);
                        byte[] rest = new byte[4096];
                        while ((count = iStream.read(rest)) != -1) {
                            fileWriter.write(rest, 0, count);
                        }
                        fileWriter.close();
                        filePath = outputFile.getPath();

                        // A thumbnail of the copied image is written next to it
                        int width = resources.getInteger(R.integer.thumbnail_view_width_and_height);
                        int height = resources.getInteger(R.integer.thumbnail_view_width_and_height);

                        Bitmap thumb = CommonMethods.decodeSampledBitmap(outputFile.getPath(),
                                width, height);
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        if (thumb != null) {
                            // The created bitmap is compressed to a byte array that is written
                            // to the thumbnail file
                            int quality = resources.getInteger(R.integer.thumbnail_quality_factor);
                            thumb.compress(Bitmap.CompressFormat.JPEG, quality, byteStream);
                            // The prefix is appended directly to the folder path with no separator
                            // between them. It must therefore start with its own separator for the
                            // thumbnail to land inside the folder.
                            File imgThumb =
                                    new File(path.getPath()
                                            + resources.getString(R.string.cp_thumbnail_prefix) +
                                            outputFile.getName());

                            // An existing thumbnail is never overwritten, because createNewFile
                            // returns false when the file already exists.
                            if (imgThumb.createNewFile()) {
                                // Nothing is written if compression produced no data
                                if (byteStream.size() != 0) {
                                    fileWriter = new FileOutputStream(imgThumb);
                                    fileWriter.write(byteStream.toByteArray());
                                }
                            }
                        }
                    } else {
                        fileWriter = null;
                    }
                } else {
                    filePath = null;
                    Logger.debug(TAG, "input stream for a thumbnail failed is null.");
                }
                if (iStream != null) {
                    iStream.close();
                }
                // This closes whichever stream was opened last, which is either the copied image's
                // stream (already closed) or the thumbnail stream.
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException | SecurityException e) {
                Logger.exception(TAG, "Couldn't read the uri", e);
            }
        } else {
            filePath = null;
            Logger.error(TAG, "Folder creation for thumbnails failed.");
        }
        return filePath;
    }

    /**
     * Counting goes through the provider's "count" call method rather than a query. It returns -1
     * when the resolver or URI is null, or when the provider returns no bundle. The long count is
     * narrowed to int.
     */
    public static int countRows(ContentResolver contentResolver, Uri contentUri, String where,
                                String[] selectionArgs) {
        if (contentResolver == null || contentUri == null)
            return -1;

        Bundle queryArgs = new Bundle();
        queryArgs.putString("selection", where);
        queryArgs.putStringArray("selectionArgs", selectionArgs);
        Bundle bundle = contentResolver.call(contentUri, "count", null, queryArgs);
        int count = -1;
        if (bundle != null) {
            count = (int) bundle.getLong("count");
        }
        return count;
    }

    /**
     * The path is URI-encoded before the last dot is looked up. For example, "photo.JPG" gives
     * "jpg". When there is no dot, lastIndexOf returns -1, so the whole encoded string is
     * returned.
     */
    public static String getFileExtension(String path) {
        String input = Uri.encode(path);
        // remove any spaces that are left after encoding
        input = input.replace(" ", "");
        int index = input.lastIndexOf(".");
        // without a dot the whole encoded string is used
        String fileType = input.substring(index + 1);

        return fileType.toLowerCase(Locale.ROOT);
    }

    public static int countOngoingUploadsForService(Context context,
                                                    String service,
                                                    long groupId,
                                                    String destination) {
        // Check first backups and then share entries
        String[] valueArgs;
        String where;

        QueryHelpers.CustomQueryBuilder queryBuilder =
                new QueryHelpers.CustomQueryBuilder()
                        .addEquals("Status",
                                "uploadOngoing")
                        .addEquals("Service", service);
        if (groupId != -1L) {
            queryBuilder.addEqualsLong("groupId", groupId);
        }

        valueArgs = queryBuilder.getSelectionArgs();
        where = queryBuilder.getSelection();

        int amountOfOngoingBackups;
        amountOfOngoingBackups = countRows(context.getContentResolver(),
                BackupContract.Backups.CONTENT_URI,
                where, valueArgs);

        queryBuilder =
                new QueryHelpers.CustomQueryBuilder()
                        .addEquals("phaseAndStatusOfUpload",
                                "uploadOngoing")
                        .addEquals("uploadToService", service);
        if (groupId != -1L) {
            queryBuilder.addEqualsLong("groupId", groupId);
        }

        // Share entries can also be filtered by destination
        if (!TextUtils.isEmpty(destination)) {
            queryBuilder.addEquals("destination", destination);
        }

        valueArgs = queryBuilder.getSelectionArgs();
        where = queryBuilder.getSelection();

        int amountOfOngoingShares = countRows(context.getContentResolver(),
                ShareContract.Shares.CONTENT_URI,
                where, valueArgs);

        // A -1 from either count is added as it is.
        int totalCount = amountOfOngoingBackups + amountOfOngoingShares;

        Logger.debug(TAG, "Ongoing file count for " + service + " is " + totalCount);

        return totalCount;
    }

    public static int countOngoingUploads(ContentResolver contentResolver) {
        String where = "phaseAndStatusOfUpload=? ";
        return countRows(contentResolver,
                ShareContract.Shares.CONTENT_URI,
                where, ongoingStatusArgs);
    }

    /**
     * Returns the directory of the same type from the output set, adding an empty one if it is
     * missing. It returns null when adding fails, and the caller then skips that directory.
     */
    private static TiffOutputDirectory findOrAddItem(TiffOutputSet outSet,
                                                     TiffOutputDirectory inputItem) {
        TiffOutputDirectory outputDir;
        outputDir = outSet.findDirectory(inputItem.type);
        if (outputDir == null) {
            try {
                outputDir = new TiffOutputDirectory(inputItem.type);
                outSet.addDirectory(outputDir);
            } catch (ImageWriteException e) {
                outputDir = null;
            }
        }
        return outputDir;
    }

    public static int countPendingUploads(Context context) {
        String whereBackups = "Status=?";
        String[] selectionArgsBackup = new String[]{"uploadPending"};
        int amountOfFilesPendingFromBackups =
                countRows(context.getContentResolver(),
                        BackupContract.Backups.CONTENT_URI,
                        whereBackups, selectionArgsBackup);

        String whereShares = "phaseAndStatusOfUpload=?";
        String[] selectionArgsShares = new String[]{"uploadPending"};

        int amountOfFilesPendingFromShares =
                countRows(context.getContentResolver(),
                        ShareContract.Shares.CONTENT_URI,
                        whereShares, selectionArgsShares);

        int totalAmountPending = amountOfFilesPendingFromBackups + amountOfFilesPendingFromShares;

        Logger.debug(TAG, "Number of pending items: " + totalAmountPending);
        return totalAmountPending;
    }

    public static int countPendingOrOngoingUploads(Context context) {
        String whereBackups = "Status=? OR "
                + "Status=?";
        String[] selectionArgsBackup = {"uploadPending",
                "uploadOngoing"};
        int amountOfFilesPendingFromBackups =
                countRows(context.getContentResolver(),
                        BackupContract.Backups.CONTENT_URI, whereBackups, selectionArgsBackup);

        String whereShares = "phaseAndStatusOfUpload=? OR "
                + "phaseAndStatusOfUpload=?";
        String[] selectionArgsShares = {"uploadPending",
                "uploadOngoing"};

        int amountOfFilesPendingFromShares =
                countRows(context.getContentResolver(),
                        ShareContract.Shares.CONTENT_URI,
                        whereShares, selectionArgsShares);

        int totalAmountPending = amountOfFilesPendingFromBackups + amountOfFilesPendingFromShares;

        Logger.debug(TAG, "Pending/ongoing file count in DB: " + totalAmountPending);
        return totalAmountPending;
    }

    public static String getFilePathFromUri(Uri imageUri, Context context) {

        String path = null;

        String imageUriString = imageUri.toString();
        // File URIs only lose their scheme; they are not decoded.
        if (imageUriString.startsWith("file://")) {
            return imageUriString.replace("file://", "");
        }

        // Resolve the path through the matching content provider, where possible.
        boolean lrAdobeCameraRoll = imageUriString.contains("com.adobe.lrmobile.provider");
        Cursor cursor;
        if (lrAdobeCameraRoll) {
            cursor = context.getContentResolver().query(imageUri, null, null, null, null);
        } else {
            // Document IDs have the form "type:id", for example "image:42" or
            // "ABCD-1234:DCIM/a.jpg". An ID without a colon, such as a downloads document's number,
            // is taken as a type with an empty id. getDocumentId expects a document URI.
            String wholeId = DocumentsContract.getDocumentId(imageUri);
            if (wholeId != null) {
                String[] splitId = wholeId.split(":");

                String id = splitId.length > 1 ? splitId[1] : "";
                String type = splitId[0];

                if ("image".equals(type)) {
                    String selection = MediaStore.Images.Media._ID + "=?";
                    String[] column = {MediaStore.Images.Media.DATA};
                    cursor = context.getContentResolver()
                            .query(MediaStore
                                            .Images
                                            .Media
                                            .EXTERNAL_CONTENT_URI, column, selection,
                                    new String[]{id},
                                    null);
                } else if ("video".equals(type)) {
                    String selection = MediaStore.Video.Media._ID + "=?";
                    String[] column = {MediaStore.Video.Media.DATA};
                    cursor = context.getContentResolver()
                            .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    column, selection, new String[]{id}, null);
                } else {
                    if ("com.android.externalstorage.documents".equals(imageUri.getAuthority())) {
                        // For external storage documents, the volume and relative path map to a
                        // mount path. For example, "ABCD-1234:DCIM/a.jpg" becomes
                        // "/mnt/media_rw/ABCD-1234/DCIM/a.jpg". The primary volume is the external
                        // storage directory.
                        File file = "primary".equalsIgnoreCase(type)
                                ? new File(Environment.getExternalStorageDirectory(), id)
                                : new File("/mnt/media_rw/" + type, id);

                        String reference = Uri.fromFile(file).toString();
                        if (reference.startsWith("file://")) {
                            return reference.replace("file://", "");
                        } else {
                            return reference;
                        }
                    } else {
                        // For some other structure the path cannot be identified
                        cursor = null;
                    }
                }
            } else {
                cursor = null;
            }
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                // Providers that expose a "_data" column give the path directly. Otherwise content
                // URIs are copied locally, and the copy's path is returned.
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (-1 != column_index) {
                    path = cursor.getString(column_index);
                }
                // Without a "_data" column the content is copied to a local file
                else {
                    if (imageUriString.startsWith("content://")) {
                        context.grantUriPermission("com.selmerex.contentpublish",
                                imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        path = CommonMethods.saveUriToThumbnailFolder(context, imageUri,
                                new File(imageUriString));
                    }
                }
            }
            cursor.close();
        } else {
            // If there is no provider for a URI, but the URI string is what is needed, then use it
            // here:
            path = imageUriString;
        }

        return path;
    }

    private static TiffOutputSet readExifOutputSet(File imageFile, int byteOrder)
            throws IOException,
            ImageReadException, ImageWriteException {

        TiffOutputSet exif = null;

        // When the image has no Exif output set, an empty set is built. It takes the byte order
        // from the parsed header when one exists, and the requested byte order otherwise.
        JpegImageMetadata imageMetadata = (JpegImageMetadata) Sanselan.getMetadata(imageFile);
        TiffImageMetadata jpgMetadata = null;

        if (imageMetadata != null) {
            jpgMetadata = imageMetadata.getExif();
            if (jpgMetadata != null) {
                exif = jpgMetadata.getOutputSet();
            }
        }
        if (exif == null) {
            byteOrder = jpgMetadata != null ? jpgMetadata.contents.header.byteOrder : byteOrder;
            exif = new TiffOutputSet(byteOrder);
        }

        return exif;
    }

    public static int getSmartWifiState(Context context) {
        int state = 0;
        try {
            // A missing setting is logged, and 0 is returned.
            state = Settings.System.getInt(context.getContentResolver(),
                    "smartwifi");
        } catch (Exception e) {
            Logger.info(TAG, "Not found settings value. " + e);
        }
        Logger.debug(TAG, "Smartwifi state is: " + state);

        return state;
    }

    /**
     * Hides the system UI, keeping the device in "lean-back" mode.
     *
     * @param activity The Activity that needs to be full-screen/in immersive mode
     */
    public static void hideSystemUi(Activity activity) {
        setSystemUiFlags(activity, 0);
    }

    /**
     * The caller's extra flags are added both to the values and to the mask.
     */
    public static void setSystemUiFlags(Activity activity, int toImmersive) {
        int flags = SystemUiFlags.LAYOUT_STABLE
                | SystemUiFlags.LAYOUT_HIDE_NAVIGATION
                | SystemUiFlags.LAYOUT_FULLSCREEN
                | SystemUiFlags.IMMERSIVE_STICKY;
        int mask = flags | toImmersive;
        SystemUiFlags.applyFlags(activity, flags | toImmersive,
                mask);
        keepImmersiveMode(activity.getWindow());
    }

    public static void keepImmersiveMode(final Window window) {
        if (null == window) {
            return;
        }

        // 5894: layout stable, layout hide navigation, layout fullscreen, hide navigation,
        // fullscreen and immersive sticky
        window.getDecorView()
                .setSystemUiVisibility(5894);

        window.getDecorView()
                .setOnSystemUiVisibilityChangeListener(new View
                        .OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int flags) {
                        // When either the status bar or the navigation bar reappears, the full
                        // immersive flags are applied again.
                        boolean isShowing = ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0);
                        boolean isNavigation = ((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
                        if (isShowing || isNavigation) {
                            window.getDecorView()
                                    .setSystemUiVisibility(5894);
                        }
                    }
                });
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)  {
            return false;
        }

        // Only an active Wi-Fi network counts as connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = false;

        if (networkInfo != null) {

            int type = networkInfo.getType();

            if (ConnectivityManager.TYPE_WIFI == type) {
                isConnected = networkInfo.isConnected();
            }
        }
        return isConnected;
    }

    public static String toLanguageTag(Locale locale) {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        final String variant = locale.getVariant();

        // Legacy Norwegian Nynorsk form is mapped to "nn".
        if (language.equals("no") && country.equals("NO") && variant.equals("NY")) {
            language = "nn";
            country = "NO";
        }

        // Filter the language tag out if its subtags are invalid.
        if (language.isEmpty() || !language.matches("\\p{Alpha}{2,8}")) {
            language = "und"; // undetermined
        } else if (language.equals("iw")) {
            language = "he"; // correct deprecated "Hebrew"
        } else if (language.equals("in")) {
            language = "id"; // correct deprecated "Indonesian"
        } else if (language.equals("ji")) {
            language = "yi"; // correct deprecated "Yiddish"
        }

        // The region must be two letters or three digits, and the variant must have 5 to 8
        // alphanumerics or a digit followed by 3 alphanumerics. Anything else is dropped. For
        // example, a locale of iw and IL gives "he-IL".
        if (!country.matches("\\p{Alpha}{2}|\\p{Digit}{3}")) {
            country = "";
        }

        String variants = "";
        if (variant.matches("\\p{Alnum}{5,8}|\\p{Digit}\\p{Alnum}{3}")) {
            variants = variant;
        }

        StringBuilder stringBuilder = new StringBuilder(language);
        if (!country.isEmpty()) {
            stringBuilder.append('-').append(country);
        }
        if (!variants.isEmpty()) {
            stringBuilder.append('-').append(variants);
        }

        return stringBuilder.toString();
    }

    /**
     * Only 507 and 401 have their own status codes; every other HTTP code gives the general error.
     */
    public static ContentPublishStatusHelper errorInfoForHttpCode(int httpResponseCode) {
        ContentPublishStatusHelper helper;
        switch (httpResponseCode) {
            case 507:
                helper = new ContentPublishStatusHelper
                        (ContentPublishStatusHelper.STORAGE_FULL);
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                helper = new ContentPublishStatusHelper
                        (ContentPublishStatusHelper.NOT_AUTHORIZED);
                break;
            default:
                helper = ContentPublishStatusHelper.generalError();
        }

        return helper;
    }

    /**
     * Opens a connection with the given parameters.
     * @param context       Application context needed for TLS connections
     * @param urlToConnect  URL to open connection to
     * @param requestMethod GET, POST, PUT or DELETE as string
     * @param payloadLength The length of the payload for the upload. Set to null if not uploading
     *                      any data.
     * @param useStreaming  Whether the connection is used for output
     * @param connectTimeout Connection timeout in milliseconds
     * @param readTimeout Connection read timeout in milliseconds
     * @return HttpURLConnection for url that is passed
     * @throws MutualSSLHttpConnection.MutualSslException For any SSL issues for new connections
     *          being created
     */
    public static synchronized HttpURLConnection openConnection(Context context,
                                                                String urlToConnect,
                                                                String requestMethod,
                                                                String payloadLength,
                                                                boolean useStreaming,
                                                                int connectTimeout,
                                                                int readTimeout)
            throws MutualSSLHttpConnection.MutualSslException {

        HttpURLConnection connection = MutualSSLHttpConnection.open(context,
                urlToConnect);

        try {
            connection.setRequestMethod(requestMethod);
        } catch (ProtocolException exception) {
            Logger.debug(TAG,
                    "ProtocolException @openEmailUrlConnection while setting request" +
                            " method, " + requestMethod);
            exception.printStackTrace();
        }
        connection.setRequestProperty("Accept", "application/json");
        // A non-null payload length marks a JPEG upload with an explicit length. Otherwise JSON is
        // sent.
        if (payloadLength != null) {
            connection.setRequestProperty("Content-Type", "image/jpeg");
            connection.setRequestProperty("Content-Length", payloadLength);
        } else {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        }
        connection.setDoInput(true);
        connection.setDoOutput(useStreaming);
        // A chunk length of 0 asks for the default chunk size.
        connection.setChunkedStreamingMode(0);
        connection.setUseCaches(false);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        return connection;
    }
}

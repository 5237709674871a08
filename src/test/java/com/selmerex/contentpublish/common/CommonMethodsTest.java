/*
 * Checks CommonMethods on Robolectric against real rows in both tables, a local UploadServer,
 * files in a temporary folder and a stub content provider. Rows, Wi-Fi state, broadcasts and reads
 * come from host.Host helpers. Each test builds its own data and asserts on what CommonMethods
 * leaves behind: rows, files, started services, broadcasts and view state.
 */
package com.selmerex.contentpublish.common;

import static host.Host.DROPBOX;
import static host.Host.FLICKR_BACKUP;
import static host.Host.addBackup;
import static host.Host.addUpload;
import static host.Host.app;
import static host.Host.backup;
import static host.Host.broadcast;
import static host.Host.read;
import static host.Host.set;
import static host.Host.upload;
import static host.Host.wifi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.selmerex.contentpublish.R;

import contentpublish.service.ContentPublishService;

import database.ContentPublishStatusHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uploadserver.UploadServer;

/**
 * Robolectric runs the framework classes on the JVM, so providers, toasts and views work without a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonMethodsTest {

    /**
     * An activity name passed as a service name, which has no backup counterpart.
     */
    private static final String EMAIL = "com.selmerex.contentpublish.emailshare.EmailShareActivity";

    /**
     * Recreated and deleted around each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // These properties point isInternetAvailable at a test socket, so they are cleared before
        // other tests run.
        System.clearProperty("contentpublish.dns.host");
        System.clearProperty("contentpublish.dns.port");
    }

    /** Media ids resolve to "/<images or video>/<id>"; other authorities have no _data column. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            // Only the "media" authority gets a _data column.
            boolean media = "media".equals(uri.getAuthority());
            MatrixCursor cursor = new MatrixCursor(new String[]{media ? "_data" : "title"});
            // For example, path segments [external, images, ...] with argument 42 give
            // "/images/42"; other authorities get one "title" row with "photo".
            cursor.addRow(new Object[]{media ? "/" + uri.getPathSegments().get(1) + "/" + selectionArgs[0] : "photo"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Writes an 8x8 JPEG; with no tags the ".plain" file itself is returned, and otherwise the
     * tags are written losslessly into a second file under the given name.
     */
    private File jpeg(String name, Integer orientation, Integer resolutionUnit) throws Exception {
        File plain = folder.newFile(name + ".plain");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", plain);
        if (orientation == null && resolutionUnit == null) {
            return plain;
        }
        TiffOutputSet set = new TiffOutputSet();
        TiffOutputDirectory root = set.getOrCreateRootDirectory();
        if (orientation != null) {
            root.add(TiffOutputField.create(TiffTagConstants.TIFF_TAG_ORIENTATION, set.byteOrder, orientation));
        }
        if (resolutionUnit != null) {
            root.add(TiffOutputField.create(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT, set.byteOrder, resolutionUnit));
        }
        File file = folder.newFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            new ExifRewriter().updateExifMetadataLossless(plain, out, set);
        }
        return file;
    }

    @Test
    public void rewriteExifDataCopiesTheFirstImagesTagsAndKeepsTheSecondsOwn() throws Exception {
        File first = jpeg("first.jpg", 6, null);
        File second = jpeg("second.jpg", 1, 3);

        assertTrue(CommonMethods.rewriteExifData(first, second));

        JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(second);
        assertEquals(6, metadata.findEXIFValue(TiffTagConstants.TIFF_TAG_ORIENTATION).getIntValue());
        assertEquals(3, metadata.findEXIFValue(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT).getIntValue());
        // No temporary ".tmp" file may be left behind.
        assertFalse(new File(second.getPath() + ".tmp").exists());
        // A missing source makes the rewrite fail with false.
        assertFalse(CommonMethods.rewriteExifData(new File(folder.getRoot(), "missing.jpg"), second));
    }

    @Test
    public void getFilePathFromUriResolvesFilesMediaIdsAndStorageDocuments() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        assertEquals("/sdcard/a.jpg", CommonMethods.getFilePathFromUri(Uri.parse("file:///sdcard/a.jpg"), app()));
        assertEquals("/images/42", CommonMethods.getFilePathFromUri(
                Uri.parse("content://com.android.providers.media.documents/document/image%3A42"), app()));
        assertEquals("/video/7", CommonMethods.getFilePathFromUri(
                Uri.parse("content://com.android.providers.media.documents/document/video%3A7"), app()));
        // A non-primary volume id maps under /mnt/media_rw/<volume>, while "primary" maps to the
        // external storage directory.
        assertEquals("/mnt/media_rw/ABCD-1234/DCIM/a.jpg", CommonMethods.getFilePathFromUri(
                Uri.parse("content://com.android.externalstorage.documents/document/ABCD-1234%3ADCIM%2Fa.jpg"), app()));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg").getPath(), CommonMethods.getFilePathFromUri(
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADCIM%2Fa.jpg"), app()));
        // A downloads document's ID is a plain number with no type, so no provider path is found.
        String download = "content://com.android.providers.downloads.documents/document/12";
        assertEquals(download, CommonMethods.getFilePathFromUri(Uri.parse(download), app()));
    }

    @Test
    public void contentWithoutADataColumnIsCopiedToTheTempFolderWithAThumbnail() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "com.adobe.lrmobile.provider");
        Uri uri = Uri.parse("content://com.adobe.lrmobile.provider/photo.jpg");
        // Zero-padded to 12000 bytes, so the copy needs three reads: 4096, 4096 and 3808.
        byte[] image = Arrays.copyOf(Files.readAllBytes(jpeg("photo.jpg", null, null).toPath()), 12000);
        // As a pipe does, the stream hands its data over 4 KiB at a time.
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image) {
            @Override
            public synchronized int read(byte[] buffer, int offset, int length) {
                return super.read(buffer, offset, Math.min(length, 4096));
            }

            @Override
            public synchronized int available() {
                // available is capped too, so a copy that trusted it for the full size would stop
                // after 4096 bytes.
                return Math.min(super.available(), 4096);
            }
        });

        String path = CommonMethods.getFilePathFromUri(uri, app());

        // The copy keeps its name in CPTempFolder under external storage, and its thumbnail is
        // named with a "thumb_" prefix.
        File copy = new File(Environment.getExternalStorageDirectory(), "CPTempFolder/photo.jpg");
        assertEquals(copy.getPath(), path);
        assertArrayEquals(image, Files.readAllBytes(copy.toPath()));
        assertTrue(new File(copy.getParent(), "thumb_photo.jpg").length() > 0);
    }

    @Test
    public void filesAreSavedCopiedDeletedFoundAndTyped() throws Exception {
        ArrayList<String> temps = new ArrayList<>();
        // The saved file's path is appended to the list the caller passes in.
        File saved = CommonMethods.saveBitmapToTempFile(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), temps);
        assertEquals(saved.getPath(), temps.get(0));
        assertTrue(saved.length() > 0);

        Files.write(new File(app().getFilesDir(), "a.db").toPath(), "rows".getBytes());
        // The paths are relative to the app's data directory, so "/files/a.db" is the file written
        // under getFilesDir.
        CommonMethods.copyDataFile(app(), "/files/a.db", "/files/b.db");
        assertEquals("rows", read(new File(app().getFilesDir(), "b.db")));

        File directory = folder.newFolder("content");
        File inner = new File(directory, "inner");
        inner.mkdir();
        File named = new File(directory, "a b+c.jpg");
        File innerFile = new File(inner, "x.jpg");
        named.createNewFile();
        innerFile.createNewFile();
        // fileExists takes the path URI-encoded, which here covers the space and the plus sign.
        assertTrue(CommonMethods.fileExists(Uri.encode(named.getPath())));
        // A directory path ending in ".." also counts as existing.
        assertTrue(CommonMethods.fileExists(Uri.encode(new File(folder.newFolder("plain"), "..").getPath())));
        CommonMethods.deleteRecursively(directory);
        assertFalse(named.exists() || innerFile.exists());
        // Files go at every depth, but the subdirectory itself stays.
        assertTrue(inner.exists());
        assertFalse(CommonMethods.fileExists(Uri.encode(named.getPath())));

        // Extensions are lower-cased, and a name without a dot comes back whole, lower-cased.
        assertEquals("jpg", CommonMethods.getFileExtension("my photo.JPG"));
        assertEquals("noextension", CommonMethods.getFileExtension("noExtension"));
    }

    @Test
    public void signaturesLanguageTagsBackupNamesAndHttpErrors() throws Exception {
        // RFC 2202, HMAC-SHA1 test case 2
        assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=",
                CommonMethods.hmacSha1Base64("what do ya want for nothing?", "Jefe"));
        // Legacy Java codes are mapped: "iw" to "he", Norwegian with variant NY to "nn", an empty
        // language to "und"; the variant 1901 is kept.
        assertEquals("he-IL", CommonMethods.toLanguageTag(new Locale("iw", "IL")));
        assertEquals("nn-NO", CommonMethods.toLanguageTag(new Locale("no", "NO", "NY")));
        assertEquals("und-419", CommonMethods.toLanguageTag(new Locale("", "419")));
        assertEquals("de-DE-1901", CommonMethods.toLanguageTag(new Locale("de", "DE", "1901")));
        assertEquals("com.selmerex.contentpublish.dropbox.DropboxBackup", CommonMethods.mapActivityToBackup(DROPBOX));
        assertEquals("", CommonMethods.mapActivityToBackup(EMAIL));
        // Statuses are compared by their text, since the class defines no equals.
        assertEquals(new ContentPublishStatusHelper(ContentPublishStatusHelper.STORAGE_FULL).toString(), CommonMethods.errorInfoForHttpCode(507).toString());
        assertEquals(new ContentPublishStatusHelper(ContentPublishStatusHelper.NOT_AUTHORIZED).toString(), CommonMethods.errorInfoForHttpCode(401).toString());
        assertEquals(ContentPublishStatusHelper.generalError().toString(),
                CommonMethods.errorInfoForHttpCode(500).toString());
    }

    @Test
    public void connectionsAndNetworkChecks() throws Exception {
        File store = folder.newFolder("store");
        // Port 0 lets the server pick any free port.
        UploadServer server = new UploadServer(store, 0, Long.MAX_VALUE);
        try {
            // The length "5" matches the five bytes of "hello" written next.
            HttpURLConnection connection = CommonMethods.openConnection(app(), "http://localhost:"
                    + server.getPort() + "/dropbox?name=a.jpg", "POST", "5", true, 1000, 1000);
            connection.getOutputStream().write("hello".getBytes());
            assertEquals(201, connection.getResponseCode());
            // The path segment becomes a folder in the store and the name parameter the file.
            assertEquals("hello", read(new File(store, "dropbox/a.jpg")));
        } finally {
            server.stop();
        }

        System.setProperty("contentpublish.dns.host", "localhost");
        try (ServerSocket dns = new ServerSocket(0)) {
            System.setProperty("contentpublish.dns.port", String.valueOf(dns.getLocalPort()));
            // A listening socket at the configured host and port counts as internet access; once
            // it is closed, the check fails.
            assertTrue(CommonMethods.isInternetAvailable());
        }
        assertFalse(CommonMethods.isInternetAvailable());

        wifi(true);
        assertTrue(CommonMethods.isWifiConnected(app()));
        wifi(false);
        assertFalse(CommonMethods.isWifiConnected(app()));

        // 0 when the setting is absent.
        assertEquals(0, CommonMethods.getSmartWifiState(app()));
        Settings.System.putInt(app().getContentResolver(), "smartwifi", 1);
        assertEquals(1, CommonMethods.getSmartWifiState(app()));
    }

    @Test
    public void showToastShowsTheLayoutsText() {
        CommonMethods.showToast(app(), "uploading");

        // The toast uses the custom layout, and its text view holds the message.
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text);
        assertEquals("uploading", text.getText().toString());
    }

    @Test
    public void hideSystemUiSetsTheImmersiveFlagsAndKeepsThem() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View decorView = activity.getWindow().getDecorView();

        CommonMethods.hideSystemUi(activity);
        assertEquals(5894, decorView.getSystemUiVisibility());

        decorView.setSystemUiVisibility(0);
        // After the flags are cleared and the change is dispatched, the same value must be set
        // again.
        decorView.dispatchSystemUiVisibilityChanged(0);
        assertEquals(5894, decorView.getSystemUiVisibility());
    }

    @Test
    public void countsSeeTheirStatusesServicesGroupsAndDestinations() {
        addUpload(DROPBOX, "/a", 1, 5, "uploadPending");
        long album = addUpload(DROPBOX, "/b", 1, 5, "uploadOngoing");
        addUpload(DROPBOX, "/c", 1, 6, "uploadOngoing");
        addBackup(FLICKR_BACKUP, "/d", 5, "uploadPending");
        addBackup(FLICKR_BACKUP, "/e", 5, "uploadOngoing");
        set(album, "destination", "album");

        // Pending rows counted across both tables: "/a" and "/d".
        assertEquals(2, CommonMethods.countPendingUploads(app()));
        // All five rows, from both tables.
        assertEquals(5, CommonMethods.countPendingOrOngoingUploads(app()));
        assertEquals(2, CommonMethods.countOngoingUploads(app().getContentResolver()));
        // -1 and null filter neither group nor destination, so "/b" and "/c" both count.
        assertEquals(2, CommonMethods.countOngoingUploadsForService(app(), DROPBOX, -1L, null));
        // An empty destination does not filter, so "/b" counts despite its "album" destination.
        assertEquals(1, CommonMethods.countOngoingUploadsForService(app(), DROPBOX, 5L, ""));
        // "/c" in group 6 has no destination, so the "album" filter leaves nothing.
        assertEquals(0, CommonMethods.countOngoingUploadsForService(app(), DROPBOX, 6L, "album"));
        assertEquals(1, CommonMethods.countOngoingUploadsForService(app(), DROPBOX, -1L, "album"));
        // Backup services are counted in the backup table, where "/e" is the ongoing row in group
        // 5.
        assertEquals(1, CommonMethods.countOngoingUploadsForService(app(), FLICKR_BACKUP, 5L, null));
    }

    @Test
    public void progressAndAllDoneAreWrittenToTheirRows() {
        long share = addUpload(DROPBOX, "/a", 1, 5, "uploadOngoing");
        long otherGroup = addUpload(DROPBOX, "/b", 1, 6, "uploadDone");
        long backup = addBackup(FLICKR_BACKUP, "/c", 5, "uploadOngoing");
        long[] emails = {addUpload(EMAIL, "/d", 1, 1, "uploadDone"), addUpload(EMAIL, "/e", 1, 2, "uploadDone")};

        CommonMethods.updateUploadProgress(app(), 40, (int) share, false);
        CommonMethods.updateUploadProgress(app(), 60, (int) backup, true);
        assertEquals("40", upload(share, "amountOfDataUploaded"));
        assertEquals("60", backup(backup, "amountOfDataUploaded"));
        // Progress for existing rows starts no service.
        assertNull(shadowOf(app()).getNextStartedService());
        // Row 999 does not exist, and the update starts ContentPublishService.
        CommonMethods.updateUploadProgress(app(), 10, 999, false);
        assertEquals(ContentPublishService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        CommonMethods.markGroupAllDone(app(), 5);
        CommonMethods.updateAllDoneForService(app(), 5, DROPBOX, true);
        CommonMethods.updateAllDoneForService(app(), 1, EMAIL, true);
        assertEquals("1", backup(backup, "allDone"));
        assertEquals("1", upload(share, "allDone"));
        // The Dropbox row in group 6 keeps 0, while group 5's rows in both tables are marked done.
        assertEquals("0", upload(otherGroup, "allDone"));
        assertEquals("1", upload(emails[1], "allDone"));
    }

    @Test
    public void smartWifiIsToldThePendingCountAndTheServicesIds() {
        // The count and the three ids must arrive as extras of one explicit broadcast.
        CommonMethods.sendSmartWifiInform(app(), 2, "dropbox", "cloud", "upload");

        Intent inform = broadcast("com.selmerex.smartwifi.INFORM_SMARTWIFI");
        assertEquals(2, inform.getIntExtra("pendingUploads", -1));
        assertEquals("dropbox", inform.getStringExtra("serviceName"));
        assertEquals("cloud", inform.getStringExtra("serviceType"));
        assertEquals("upload", inform.getStringExtra("operation"));
        // The broadcast names the receiver class directly.
        assertEquals("com.selmerex.smartwifi.SmartWifiReceiver", inform.getComponent().getClassName());
    }
}

package host;

import static host.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import database.BackupContract;
import database.ShareContract;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uploadserver.UploadServer;

/**
 * Starts the app as its users meet it, with Robolectric as Android: the upload server from stubs/
 * stands for the clouds, Wi-Fi is the active network, and each file given becomes a pending row of
 * the service given, as a share screen (an activity name) or the backup manager (a backup name)
 * would put it in. Then ContentPublishService gets its start intent, and each intent that it or a
 * sender starts goes to the component that it names, until none is left.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Without both properties it prints the usage and returns, so the test passes having done
        // nothing.
        String service = System.getProperty("service", "");
        String files = System.getProperty("files", "");
        if (service.isEmpty() || files.isEmpty()) {
            System.out.println("Takes a service and files: mvn -q test -Dtest=Start"
                    + " -Dservice=com.selmerex.contentpublish.dropbox.DropboxActivity -Dfiles=README.md,pom.xml"
                    + "\n(or a backup name, such as com.selmerex.contentpublish.flickr.FlickrBackup)");
            return;
        }
        File store = Files.createTempDirectory("uploads").toFile();
        // Port 0 lets the system choose a free port, which getPort reads back. With Long.MAX_VALUE
        // as the limit, the 507 answer is effectively never given.
        UploadServer server = new UploadServer(store, 0, Long.MAX_VALUE);
        // The port is only known once the server listens. This is set before startQueue, so it is
        // in place before any service runs.
        System.setProperty("contentpublish.server", "http://localhost:" + server.getPort());
        Host.wifi(true);
        // Only a name ending in "Backup" goes to the backup table; any other name becomes an
        // upload row.
        boolean backup = service.endsWith("Backup");
        // All files of one run share a group, whose id is the start time in milliseconds.
        long groupId = System.currentTimeMillis();
        for (String file : files.split(",")) {
            String path = new File(file).getAbsolutePath();
            if (backup) {
                Host.addBackup(service, path, groupId, "uploadPending");
            } else {
                Host.addUpload(service, path, 1, groupId, "uploadPending");
            }
        }

        Host.startQueue();
        // The queue has drained by now, so every request the senders made has been answered.
        server.stop();

        System.out.println("\nRows:");
        String[] columns = backup ? new String[]{"Filename", "Status", "amountOfDataUploaded", "Error"}
                : new String[]{"uriToMedia", "phaseAndStatusOfUpload", "amountOfDataUploaded",
                "uploadErrorTextToEndUser"};
        for (String file : files.split(",")) {
            String path = new File(file).getAbsolutePath();
            // Rows are found by the stored path: plain for backups, Uri.encode'd for uploads, as
            // Host stores them. A file given twice matches only the first row.
            try (Cursor row = app().getContentResolver().query(backup ? BackupContract.Backups.CONTENT_URI
                            : ShareContract.Shares.CONTENT_URI, columns, columns[0] + "=?",
                    new String[]{backup ? path : Uri.encode(path)}, null)) {
                // Indexes 1 to 3 follow the order of columns: status, amount and error.
                System.out.println("  " + file + ": " + (row.moveToFirst() ? row.getString(1) + ", "
                        + row.getString(2) + "%, error: " + row.getString(3) : "row removed"));
            }
        }
        System.out.println("Broadcasts:");
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            System.out.println("  " + intent.getAction() + " " + intent.getExtras());
        }
        System.out.println("Stored by the upload server in " + store + ":");
        try (Stream<Path> stored = Files.walk(store.toPath())) {
            stored.filter(Files::isRegularFile).forEach(path -> System.out.println("  "
                    + store.toPath().relativize(path) + ", " + path.toFile().length() + " bytes"));
        }
    }
}

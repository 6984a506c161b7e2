/*
 * Tests RealAccount against a MailProvider built in Robolectric: each test starts with account row
 * 3 inserted, adds mailbox rows through the content resolver, then checks folder id diffs,
 * slash-joined folder path names and the where clauses the account builds. The refresh helper
 * drives the asynchronous folder id refresh and waits on the account's monitor until the snapshot
 * list object is replaced.
 */
package com.htc.util.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import mail.MailProvider;

@RunWith(RobolectricTestRunner.class)
public class RealAccountTest {

    private ContentResolver resolver;
    private RealAccount account;

    @Before
    public void accountThree() {
        // The provider is created under its authority before any resolver call, so that the mail
        // URIs used below reach it.
        Robolectric.buildContentProvider(MailProvider.class).create(MailProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues row = new ContentValues();
        row.put("_id", 3);
        row.put("_name", "Home");
        row.put("_email", "me@example.com");
        row.put("_type", "imap");
        row.put("_syncinterval", 15);
        resolver.insert(MailUtils.sAccountURI, row);
        // The cast expects getAccount to hand back a RealAccount for row 3; the tests then read
        // its package-visible fields mLastFolderIdList and folderPathNameList.
        account = (RealAccount) MailManager.getInstance(RuntimeEnvironment.getApplication()).getAccount(3);
    }

    /**
     * parentId refers to another folder's serverId and 0 is used for a top-level folder; noSelect
     * 1 marks a folder that getFoldersWhere leaves out.
     */
    private Uri folder(long id, long accountId, String name, int serverId, int parentId, int noSelect) {
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("_account", accountId);
        row.put("_decodename", name);
        row.put("_shortname", name);
        row.put("_serverid", serverId);
        row.put("_parentid", parentId);
        row.put("_noselect", noSelect);
        return resolver.insert(MailUtils.sMailBoxURI, row);
    }

    /** Runs a refresh and waits for its thread: the snapshot list is replaced when it starts. */
    private void refresh() throws InterruptedException {
        // The old reference is kept because the refresh is detected by identity: two lists with
        // the same ids would still count as a new snapshot.
        ArrayList<Long> before = account.mLastFolderIdList;
        account.refreshFolderIdList();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The field is read under the account's monitor so that the list set by the refresh
            // thread is seen; after 10 s with no new list the test fails.
            synchronized (account) {
                if (account.mLastFolderIdList != before) {
                    return;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("refresh did not run");
    }

    @Test
    public void refreshFolderIdListReportsAddedAndRemovedFolders() throws Exception {
        folder(1, 3, "Inbox", 1, 0, 0);
        folder(2, 3, "Sent", 2, 0, 0);

        refresh();
        assertEquals(Arrays.asList(), account.getNewFolderList());
        assertEquals(Arrays.asList(), account.getDelFolderList());

        folder(5, 3, "Work", 5, 0, 0);
        // Folder 6 belongs to account 4, so it is not reported as new; deleting row 1 makes id 1
        // the only removed folder.
        folder(6, 4, "Other account", 6, 0, 0);
        resolver.delete(MailUtils.sMailBoxURI, "_id=?", new String[] {"1"});
        refresh();
        assertEquals(Arrays.asList(5L), account.getNewFolderList());
        assertEquals(Arrays.asList(1L), account.getDelFolderList());

        // With nothing changed since the last refresh both lists are empty: each diff is against
        // the previous snapshot only.
        refresh();
        assertEquals(Arrays.asList(), account.getNewFolderList());
        assertEquals(Arrays.asList(), account.getDelFolderList());
    }

    @Test
    public void folderPathNamesFollowParentsAndRefreshAfterRename() {
        assertArrayEquals(new String[0], account.getFolderPathNameList());

        folder(1, 3, "Inbox", 10, 0, 0);
        folder(2, 3, "Work", 11, 10, 0);
        folder(3, 3, "Projects", 12, 11, 0);
        folder(4, 3, "Sent", 13, 0, 0);
        // An empty result is not kept: the next call queries again.
        assertArrayEquals(new String[] {"Inbox", "Inbox/Work", "Inbox/Work/Projects", "Sent"},
                account.getFolderPathNameList());

        ContentValues rename = new ContentValues();
        rename.put("_decodename", "Jobs");
        resolver.update(MailUtils.sMailBoxURI, rename, "_id=?", new String[] {"2"});
        // The rename is not seen yet, because the path list stays cached until refreshFolders
        // runs.
        assertEquals("Inbox/Work/Projects", account.getFolderPathNameList()[2]);

        Folder kept = account.folderPathNameList.get(0);
        account.refreshFolders();
        // refreshFolders detaches the old Folder objects from the account, leaving mAccount null,
        // before rebuilding from the provider.
        assertNull(kept.mAccount);
        assertArrayEquals(new String[] {"Inbox", "Inbox/Jobs", "Inbox/Jobs/Projects", "Sent"},
                account.getFolderPathNameList());
    }

    @Test
    public void folderThatIsItsOwnParentIsTopLevel() throws Exception {
        folder(1, 3, "Inbox", 0, 0, 0); // the mail provider's defaults: _serverid 0, _parentid 0
        folder(2, 3, "Work", 11, 0, 0);
        // On a thread of its own: a walk up that never ends fails the test, not the whole run.
        FutureTask<String[]> paths = new FutureTask<String[]>(account::getFolderPathNameList);
        new Thread(paths).start();
        // Inbox has server id 0 and parent id 0, so it is its own parent and still lists at top
        // level; Work, with parent id 0, matches Inbox's server id and becomes Inbox/Work.
        assertArrayEquals(new String[] {"Inbox", "Inbox/Work"}, paths.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void whereClausesSelectTheAccountsFoldersAndMessages() {
        folder(1, 3, "Inbox", 1, 0, 0);
        folder(2, 3, "Archive", 2, 0, 1);
        folder(3, 4, "Inbox", 3, 0, 0);
        ArrayList<Long> ids = new ArrayList<Long>();
        try (Cursor cursor = resolver.query(MailUtils.sMailBoxURI, new String[] {"_id"},
                account.getFoldersWhere(), null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        // Only account 3's selectable Inbox is returned: the no-select Archive and account 4's
        // Inbox are filtered out.
        assertEquals(Arrays.asList(1L), ids);

        // The message clause is built by concatenating the account id and mailbox id, with a space
        // at each end.
        assertEquals(" _account=3 AND _del=-1 AND _mailboxId=12 ", account.getMessagesWhere(12));
    }
}

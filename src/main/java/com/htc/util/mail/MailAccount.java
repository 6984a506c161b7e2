package com.htc.util.mail;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A mail account of the mail app and its folders.
 */
public abstract class MailAccount {
    /** Stands between a parent folder's path and its child's name. */
    private static final String FOLDER_PATH_SEPARATOR = "/";

    protected Context mContext;
    protected long mId;

    /** Folder ids of the latest refresh, of the one before, and the diffs between the two. */
    protected ArrayList<Long> mFolderIdList;
    protected ArrayList<Long> mLastFolderIdList;
    protected ArrayList<Long> mNewFolderIdList;
    protected ArrayList<Long> mDelFolderIdList;
    protected boolean mIsFolderIdListFirstTimeQuery = true;

    /** The account's folders, guarded by folderPathNameListLock; null until queried. */
    protected ArrayList<Folder> folderPathNameList;
    protected final Object folderPathNameListLock = new Object();

    public MailAccount(Context ctx, long id, String name, String email, String type, int isDefault,
                       int useSsl, int syncWindow, int syncInterval, int maxAttachSize, int signatureStyle,
                       int syncColor, int defaultLookback) {
        mContext = ctx;
        mId = id;
    }

    /**
     * The path name of each folder in folderPathNameList, in its order: a folder under a parent
     * reads as the parent's path, the separator, then its own name; the walk up ends at a folder it
     * has already passed (a folder that is its own parent is top-level). Empty when there is no list.
     */
    protected String[] buildFolderPathNameArray() {
        synchronized (folderPathNameListLock) {
            if (folderPathNameList == null) {
                return new String[0];
            }
            HashMap<Integer, Folder> byServerId = new HashMap<Integer, Folder>();
            for (Folder folder : folderPathNameList) {
                byServerId.put(folder.mServerId, folder);
            }
            String[] paths = new String[folderPathNameList.size()];
            for (int i = 0; i < paths.length; i++) {
                Folder folder = folderPathNameList.get(i);
                StringBuilder path = new StringBuilder(folder.mDecodeName);
                HashSet<Folder> passed = new HashSet<Folder>();
                passed.add(folder);
                Folder parent = byServerId.get(folder.mParentId);
                while (parent != null && passed.add(parent)) {
                    path.insert(0, parent.mDecodeName + FOLDER_PATH_SEPARATOR);
                    parent = byServerId.get(parent.mParentId);
                }
                paths[i] = path.toString();
            }
            return paths;
        }
    }

    /** Queries the account's folder ids; the lists below then diff them with the previous ids. */
    public abstract void refreshFolderIdList();

    /** Ids of folders found by the latest refresh that the one before lacked. */
    public abstract ArrayList<Long> getNewFolderList();

    /** Ids of folders that the refresh before had and the latest lacks. */
    public abstract ArrayList<Long> getDelFolderList();

    /** The path names of the account's folders, queried once and then kept. */
    public abstract String[] getFolderPathNameList();

    /** Drops the kept folders and queries them again. */
    public abstract void refreshFolders();

    /** The selection of the account's live messages in a folder. */
    public abstract String getMessagesWhere(long mailboxId);
}

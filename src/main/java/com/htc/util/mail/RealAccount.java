/*
 * Tracks the mail folders of one account by querying the mailbox content provider. A background
 * refresh copies the previous folder ids into a baseline and reloads the current ones. The new and
 * deleted getters then compare the two lists under the object's lock. Folder objects for path
 * names are cached under a separate lock, built with the same folder selection, and reloaded by
 * refreshFolders. The selection strings limit every query to this account's id.
 */
package com.htc.util.mail;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

public class RealAccount extends MailAccount {
    private static final boolean DEBUG = MailManager.MAIL_OBJ_DEBUG;

    public RealAccount(Context ctx, long id, String name, String email, String type, int isDefault ,
                        int useSsl, int syncWindow, int syncInterval, int maxAttachSize, int signatureStyle,
                        int syncColor, int defaultLookback) {
        super(ctx, id, name, email, type, isDefault, useSsl, syncWindow, syncInterval, maxAttachSize,
                signatureStyle, syncColor, defaultLookback);
    }

    /**
     * Scans the list in order and compares by long value, so different Long objects with equal
     * values still match. The callers' comparisons therefore take time proportional to the product
     * of the two list sizes.
     */
    private boolean isInList(Long id, ArrayList<Long> list) {
        boolean isInList = false;
        for(Long tmpId : list) {
            if(id.longValue() == tmpId.longValue()) {
                isInList = true;
                break;
            }
        }
        return isInList;
    }

    @Override
    public void refreshFolderIdList() {
        // Returns at once because the query runs on a new thread on each call. Getters called
        // right after this may still see the previous snapshot.
        new Thread(new Runnable() {
            @Override
            public void run() {
                doRefreshFolderIdList();
            }
        }).start();
    }

    private void doRefreshFolderIdList() {
        Cursor cursor = null;
        // Holding the object lock for the whole reload keeps the new and deleted getters from
        // reading a half-filled current list.
        synchronized(this) {
            try {
                if (mFolderIdList == null) {
                    mFolderIdList = new ArrayList<Long>();
                }
                if (mLastFolderIdList != null) {
                    mLastFolderIdList.clear();
                }
                // The clone keeps the ids from before this refresh as the baseline for comparison,
                // before the current list is cleared and refilled below.
                mLastFolderIdList = (ArrayList<Long>)mFolderIdList.clone();
                mFolderIdList.clear();
                cursor = mContext.getContentResolver()
                        .query(MailUtils.sMailBoxURI, new String[]{"_id"}, getFoldersWhere(), null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst())
                        do {
                            mFolderIdList.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                        } while (cursor.moveToNext());
                }
                if (mIsFolderIdListFirstTimeQuery) {  // on the first query, treat all current folders as already known
                    mIsFolderIdListFirstTimeQuery = false;
                    if (mLastFolderIdList != null) {
                        mLastFolderIdList.clear();
                    }
                    // With the baseline equal to the current list, both the new and deleted lists
                    // come out empty after the first load.
                    mLastFolderIdList = (ArrayList<Long>)mFolderIdList.clone();
                }
            } catch (Exception e) {
                // A failed query is only logged, and the current list stays cleared or partly
                // filled while the baseline keeps the earlier ids.
                Log.e("RealAccount","doRefreshFolderIdList", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public ArrayList<Long> getNewFolderList() {
        // Collects ids that are in the current list but not in the baseline. For example, a
        // baseline of {1,2,3} and a current list of {2,3,4} give {4}. The same list object is
        // cleared and reused on every call, so a result the caller kept from an earlier call
        // changes too.
        if (mNewFolderIdList == null) {
            mNewFolderIdList = new ArrayList<Long>();
        }
        mNewFolderIdList.clear();
        synchronized(this) {
            if (mFolderIdList != null) {
                for(Long folderId : mFolderIdList) {
                    if(!isInList(folderId, mLastFolderIdList)) {
                        mNewFolderIdList.add(folderId);
                    }
                }
            }
        }
        return mNewFolderIdList;
    }

    @Override
    public ArrayList<Long> getDelFolderList() {
        // Does the reverse comparison, collecting baseline ids that are missing from the current
        // list; with the same example this returns {1}.
        if (mDelFolderIdList == null) {
            mDelFolderIdList = new ArrayList<Long>();
        }
        mDelFolderIdList.clear();
        synchronized(this) {
            if (mLastFolderIdList != null) {
                for(Long id : mLastFolderIdList) {
                    if(!isInList(id, mFolderIdList)) {
                        mDelFolderIdList.add(id);
                    }
                }
            }
        }
        return mDelFolderIdList;
    }

    @Override
    public String[] getFolderPathNameList() {
        String[] folderList = null;
        // A non-empty cache skips the query. An empty cache is handled like a missing one and is
        // queried again.
        synchronized(folderPathNameListLock) {
            if (folderPathNameList != null && folderPathNameList.size() > 0) {
                folderList = buildFolderPathNameArray();
                return folderList;
            } // if valid
        } // synchronized(folderPathNameListLock)

        Cursor cursor = mContext.getContentResolver()
                .query(MailUtils.sMailBoxURI, MailUtils.sFOLDER_INFO_PROJECTION, getFoldersWhere() , null, null);
        if (null != cursor)
        {
            // A new cursor starts before the first row, so moveToNext here has the same effect as
            // moveToFirst.
            if (cursor.moveToNext())
            {
                // Folders are built outside the lock, and the cache is replaced only after every
                // row has been read.
                ArrayList<Folder> tmpList = new ArrayList<Folder>();
                do {
                    tmpList.add
                    (
                            new Folder
                            (
                                    mContext,
                                    this,
                                    MailManager.getInstance(mContext).getAccount
                                    (
                                            cursor.getLong(cursor.getColumnIndexOrThrow("_account"))
                                    ),
                                    cursor.getString(cursor.getColumnIndexOrThrow("_decodename")),
                                    cursor.getString(cursor.getColumnIndexOrThrow("_shortname")),
                                    cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                                    cursor.getInt(cursor.getColumnIndexOrThrow("_defaultfolder")),
                                    cursor.getInt(cursor.getColumnIndexOrThrow("_serverid")),
                                    cursor.getInt(cursor.getColumnIndexOrThrow("_parentid"))
                            )
                    );
                } while (cursor.moveToNext());

                synchronized(folderPathNameListLock) {
                    folderPathNameList = new ArrayList<Folder>();
                    for(Folder value: tmpList) {
                        folderPathNameList.add(value);
                    } // for values
                } // synchronized(folderPathNameListLock)
            } // if
            cursor.close();
            // With no rows the cache stays unset, but the array is still built from it. A null
            // cursor makes the method return null.
            folderList = buildFolderPathNameArray();
        } // if cursor
        return folderList;
    } // getFolderPathNameList()


    @Override
    public void refreshFolders() {
        // Each cached Folder is released before the cache is dropped, and the list is then
        // reloaded on the caller's thread.
        synchronized(folderPathNameListLock) {
            if (null != this.folderPathNameList)
            {
                for (Folder folder : this.folderPathNameList)
                    folder.release();
                this.folderPathNameList.clear();
                this.folderPathNameList = null;
            }
        } // synchronized(folderPathNameListLock)
        getFolderPathNameList();
    }

    @Override
    public String getMessagesWhere (long mailboxId) {
        // For mId 3 and mailboxId 12 this returns " _account=3 AND _del=-1 AND _mailboxId=12 ".
        return " _account=" + this.mId +
                " AND " + "_del=-1" +
                " AND " + "_mailboxId=" + mailboxId + " ";
    }
    public String getFoldersWhere () {
        // Limits folder queries to this account's rows where _noselect is 0. Both the id refresh
        // and the folder cache use it, so they see the same set of folders.
        return "_account = " + this.mId + " AND " + "_noselect=0";
    }
}

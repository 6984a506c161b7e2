package com.htc.util.mail;

import android.content.Context;

/**
 * A folder (mailbox) of a mail account, as one row of {@link MailUtils#sMailBoxURI} gives it.
 * Folders nest: a folder's parent is the folder whose server id is its parent id.
 */
public class Folder {
    Context mContext;
    /** The account whose folder list holds this folder. */
    MailAccount mOwner;
    /** The account that the folder's row belongs to. */
    MailAccount mAccount;
    final String mDecodeName;
    final String mShortName;
    final long mId;
    final int mDefaultFolder;
    final int mServerId;
    final int mParentId;

    public Folder(Context ctx, MailAccount owner, MailAccount account, String decodeName,
                  String shortName, long id, int defaultFolder, int serverId, int parentId) {
        mContext = ctx;
        mOwner = owner;
        mAccount = account;
        mDecodeName = decodeName;
        mShortName = shortName;
        mId = id;
        mDefaultFolder = defaultFolder;
        mServerId = serverId;
        mParentId = parentId;
    }

    /** Drops the folder's references to its context and accounts. */
    public void release() {
        mContext = null;
        mOwner = null;
        mAccount = null;
    }
}

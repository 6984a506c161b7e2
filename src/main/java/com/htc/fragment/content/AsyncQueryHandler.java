/*
 * Runs content-provider queries, inserts, updates, deletes and a check-then-insert-or-update step
 * on one shared background looper thread, then posts each result back to the handler that started
 * the request, where it is routed to overridable callbacks. Each start method packs its arguments
 * into a WorkerArgs carried by a Message whose what is the caller's token and whose arg1 is the
 * event code. WorkerHandler makes the provider call and replies with the same arg1 and arg2. While
 * queue mode is on, update and check-insert-or-update requests are held in an OperationQueue, and
 * startProcessingOperations later turns them into a single applyBatch call. A memory mode replaces
 * provider writes with the addTabMemoryMode and updateTabMemoryMode hooks; it is switched on by
 * no-editor mode or by a failure while the batch is being built.
 */
package com.htc.fragment.content;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Extends Handler through the implicit no-argument super constructor, so the instance is bound to
 * the looper of the thread that constructs it, and every completion callback runs on that thread.
 */
abstract class AsyncQueryHandler extends Handler {
    /**
     * Column names read from the provider's cursor in isMinorUpdateRequired; TASK_TAG is also the
     * column matched by checkIsExist and by the task_tag selections built for updates.
     */
    private static final String COUNT_TEXT = "count_text";
    private static final String COUNT_TEXT_VISIBLE = "count_text_visible";
    private static final String ALTERNATIVE_NAME = "alternative_name";
    private static final String TASK_TAG = "task_tag";

    /**
     * Event codes carried in Message.arg1. When a worker call throws, arg1 is replaced with
     * EVENT_ARG_EXCEPTION and arg2 keeps the event that failed. PROCESS_OPERATIONS and ADD_TAB are
     * used as both what and arg1.
     */
    private static final int EVENT_ARG_QUERY = 1;
    private static final int EVENT_ARG_INSERT = 2;
    private static final int EVENT_ARG_UPDATE = 3;
    private static final int EVENT_ARG_DELETE = 4;
    private static final int EVENT_ARG_EXCEPTION = 5;
    private static final int EVENT_ARG_CHECK_INSERT_OR_UPDATE = 6;
    private static final int EVENT_ARG_PROCESS_OPERATIONS = 7;
    private static final int EVENT_ARG_ADD_TAB = 8;

    // Key returned by isUpdateRequired when no update is needed.
    private static final int UNDEFINED_FUNC_KEY = 1008;

    // Marks in arg2 telling the kind of a batched operation.
    private static final int OPERATION_INSERT = 100;
    private static final int OPERATION_UPDATE = 101;

    /**
     * Held weakly; when the resolver has been collected, worker messages and batch processing
     * return early and no reply is sent.
     */
    final WeakReference<ContentResolver> mResolver;
    /**
     * Per-instance batch of held requests; the worker thread drains it.
     */
    private OperationQueue mOperationHandlingQueue;
    private Handler mWorkerThreadHandler;
    /**
     * Shared by every instance: the first constructor creates the worker thread, and all later
     * instances post to the same looper.
     */
    private static Looper sLooper = null;
    /**
     * When true, batch processing calls the memory hooks instead of building provider operations.
     * Only setNoEditorMode and a failure in forceProcessingOperations change it, so after a failed
     * batch it stays on until setNoEditorMode(false) is called.
     */
    private boolean mIsMemoryMode = false;
    /**
     * When true, immediate update and check requests call the hooks on the caller's thread instead
     * of reaching the worker, and startProcessingOperations runs the batch synchronously.
     */
    private boolean mIsNoEditor = false;

    /**
     * Pairs a built provider operation with the message that produced it and the reply token. The
     * token can differ from msg.what because isUpdateRequired or prepareForInsertion may replace
     * it.
     */
    static final class Operation {
        ContentProviderOperation mOp;
        Message mMsg;
        int mToken;
        public Operation(int token, ContentProviderOperation op, Message msg) {
            mOp = op;
            mMsg = msg;
            mToken = token;
        }
    }

    /**
     * Travels from a start method to the worker and back as the reply's obj. After the call,
     * result holds a Cursor, a Uri, an Integer count, an Exception, or stays null.
     */
    protected static final class WorkerArgs {
        public Handler handler;
        public Uri uri;
        public String[] projection;
        public String selection;
        public String[] selectionArgs;
        public String orderBy;
        public Object result;
        public Object cookie;
        public ContentValues values;
    }

    /**
     * Runs on the shared worker looper; it does the blocking provider calls for a single request.
     */
    protected class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            ContentResolver resolver = mResolver.get();
            if (resolver == null) return;

            // obj is null for the process-operations message, so every case checks args before
            // use.
            WorkerArgs args = (msg.obj != null) ? (WorkerArgs) msg.obj : null;
            int token = msg.what;
            // The event is read once here because the catch blocks overwrite msg.arg1 with
            // EVENT_ARG_EXCEPTION. The later check uses event, while the reply copies the
            // overwritten msg.arg1.
            int event = msg.arg1;

            switch (event) {
                case EVENT_ARG_QUERY:
                    if (args != null) {
                        Cursor cursor = null;
                        try {
                            cursor = resolver.query(args.uri, args.projection,
                                    args.selection, args.selectionArgs, args.orderBy);
                            // Calling getCount() causes the cursor window to be filled,
                            // which will make the first access on the main thread a lot
                            // faster.
                            if (cursor != null) {
                                cursor.getCount();
                            }
                        } catch (Exception e) {
                            // A failed query does not produce an exception reply: result stays
                            // null, so onQueryComplete receives a null cursor.
                            Log.w("AsyncQueryHandler", e.toString());
                            if (cursor != null) {
                                cursor.close();
                                cursor = null;
                            }
                        }
                        // Ownership of the open cursor passes to onQueryComplete; nothing here
                        // closes it on success.
                        args.result = cursor;
                    }
                    break;
                case EVENT_ARG_INSERT:
                    if (args != null) {
                        try {
                            args.result = resolver.insert(args.uri, args.values);
                        } catch (Exception e) {
                            // The Exception becomes the result, and the reply is routed to
                            // onExceptionHandle with the original request arguments.
                            args.result = e;
                            msg.arg1 = EVENT_ARG_EXCEPTION;
                            msg.arg2 = EVENT_ARG_INSERT;
                        }
                    }
                    break;
                case EVENT_ARG_UPDATE:
                    if (args != null) {
                        try {
                            args.result = resolver.update(args.uri, args.values, args.selection,
                                    args.selectionArgs);
                        } catch (Exception e) {
                            args.result = e;
                            msg.arg1 = EVENT_ARG_EXCEPTION;
                            msg.arg2 = EVENT_ARG_UPDATE;
                        }
                    }
                    break;
                case EVENT_ARG_DELETE:
                    if (args != null) {
                        try {
                            args.result = resolver.delete(args.uri, args.selection, args.selectionArgs);
                        } catch (Exception e) {
                            args.result = e;
                            msg.arg1 = EVENT_ARG_EXCEPTION;
                            msg.arg2 = EVENT_ARG_DELETE;
                        }
                    }
                    break;
                case EVENT_ARG_CHECK_INSERT_OR_UPDATE:
                    if (args != null) {
                        // first, query if the row exists. if not, then it
                        // inserts. If yes, then it updates.
                        Cursor cursor = null;
                        try {
                            ContentValues values = new ContentValues();
                            boolean isExist = false;
                            // One-element arrays act as out-parameters for the hooks. If a hook
                            // leaves them alone, they keep the defaults 0 and null.
                            int[] what = new int[1];
                            String[] tag = new String[1];
                            // Check if it exists
                            cursor =
                                    resolver.query(args.uri, args.projection,
                                            args.selection, args.selectionArgs, args.orderBy);
                            // The row counts as existing when the caller's query returns at least
                            // one row; only the first row is shown to isUpdateRequired.
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                isExist = true;
                                isUpdateRequired(args.cookie, cursor, values, what, tag);
                                // The reply token becomes the key chosen by the hook. For example,
                                // if isUpdateRequired sets what[0] to 1008, no update runs, result
                                // stays null, and the callback receives token 1008 instead of the
                                // caller's token.
                                token = what[0];
                                String taskTag = tag[0];
                                // is need to update.
                                if (token != UNDEFINED_FUNC_KEY) {
                                    // update it
                                    // The update targets rows by the tag returned from
                                    // isUpdateRequired. The caller's selection is used only for
                                    // the existence query.
                                    args.result = resolver.update(args.uri, values, TASK_TAG + "='"
                                            + taskTag + "'", new String[] {});
                                }
                            }
                            // Closed here on the normal path so that the insert below runs without
                            // an open cursor.
                            if (cursor != null) {
                                cursor.close();
                            }

                            // Insert happens only when the query returned null or no rows;
                            // prepareForInsertion fills both the values and the reply token.
                            if (!isExist) {
                                prepareForInsertion(args.cookie, values, what);
                                token = what[0];
                                // finally, if don't exist, insert it.
                                args.result = resolver.insert(args.uri, values);
                            }

                        } catch (Exception e) {
                            // The isClosed check is needed because the insert can throw after the
                            // cursor was already closed above.
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                            args.result = e;
                            msg.arg1 = EVENT_ARG_EXCEPTION;
                            msg.arg2 = EVENT_ARG_CHECK_INSERT_OR_UPDATE;
                        }
                    }
                    break;
                case EVENT_ARG_PROCESS_OPERATIONS:
                    // Drains the held batch on the worker thread. No reply follows here, because
                    // args is null and the event is excluded below.
                    mOperationHandlingQueue.forceProcessingOperations();
                    break;

            }
            // passing the original token value back to the caller
            // on top of the event values in arg1.
            if (args != null && event != EVENT_ARG_PROCESS_OPERATIONS) {
                // args.handler is the instance that issued the request, so the reply is handled on
                // that instance's looper by handleMessage.
                Message reply = args.handler.obtainMessage(token);
                reply.obj = args;
                reply.arg1 = msg.arg1;
                reply.arg2 = msg.arg2;

                reply.sendToTarget();
            }
        }
    }

    public AsyncQueryHandler(ContentResolver cr) {
        mResolver = new WeakReference<ContentResolver>(cr);
        // The class lock makes concurrent first constructions create only one worker thread.
        synchronized (AsyncQueryHandler.class) {
            if (sLooper == null) {
                HandlerThread thread = new HandlerThread("AsyncQueryWorker");
                thread.start();
                sLooper = thread.getLooper();
            }
        }
        // Goes through createHandler so a subclass can supply its own worker handler for the
        // shared looper.
        mWorkerThreadHandler = createHandler(sLooper);
        // A new queue starts with processing-right-away false, so update and check requests are
        // held until setToQueueMode(true) or startProcessingOperations is called.
        mOperationHandlingQueue = new OperationQueue();
        mIsMemoryMode = false;
    }

    private void setMemoryMode(boolean mode) {
        mIsMemoryMode = mode;
    }

    public boolean IsProcessingRightAway () {
        return mOperationHandlingQueue.IsProcessingRightAway();
    }

    protected void addTabMemoryMode(int token, Object cookie) {
    }

    public final void cancelOperation(int token) {
        // Removes only messages with this what that are still waiting on the worker. Requests held
        // in the OperationQueue, and a call already running, are not affected.
        mWorkerThreadHandler.removeMessages(token);
    }

    protected Handler createHandler(Looper looper) {
        return new WorkerHandler(looper);
    }

    /**
     * Runs on the owner's looper and routes each reply by its arg1. args.result is cast to the
     * type that the worker produced for that event.
     */
    @Override public void handleMessage(Message msg) {
        WorkerArgs args = (WorkerArgs) msg.obj;
        int token = msg.what;
        int event = msg.arg1;

        switch (event) {
            case EVENT_ARG_QUERY:
                onQueryComplete(token, args.cookie, (Cursor) args.result);
                break;

            case EVENT_ARG_INSERT:
                onInsertComplete(token, args.cookie, (Uri) args.result);
                break;

            case EVENT_ARG_UPDATE:
                onUpdateComplete(token, args.cookie, (Integer) args.result);
                break;

            case EVENT_ARG_DELETE:
                onDeleteComplete(token, args.cookie, (Integer) args.result);
                break;

            case EVENT_ARG_CHECK_INSERT_OR_UPDATE:
                // The result is an Integer update count, an insert Uri, or null when
                // isUpdateRequired chose not to update.
                onCheckInsertOrUpdateComplete(token, args.cookie, args.result);
                break;

            case EVENT_ARG_EXCEPTION:
                // arg2 names the failed event, and args still holds the Uri, values and selection
                // of the original request.
                onExceptionHandle(token, args.cookie, msg.arg2, args.uri, args.values,
                        args.selection, args.selectionArgs, (Exception) args.result);
                break;
            case EVENT_ARG_ADD_TAB:
                // ADD_TAB replies carry no obj, so args is null and is not touched on this path.
                onAddTabComplete();
                break;
        }
    }

    /**
     * The calling thread retrieves query results from the provider
     */
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    }

    protected void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    protected void onUpdateComplete(int token, Object cookie, int result) {
    }

    protected void onCheckInsertOrUpdateComplete(int token, Object cookie, Object results) {
    }

    protected void onDeleteComplete(int token, Object cookie, int result) {
    }

    /**
     * The subclass fills values with the row to insert and what[0] with the token to reply with.
     */
    protected void prepareForInsertion(Object cookie, ContentValues values, int[] what) {
    }

    /**
     * Called with the cursor on the matching row. The subclass fills values and sets key[0] to a
     * reply token, or to UNDEFINED_FUNC_KEY to skip the update; taskTag[0] becomes the task_tag
     * value used in the update selection.
     */
    protected void isUpdateRequired(Object cookie, Cursor cursor, ContentValues values, int[] key,
            String[] taskTag) {
    }

    protected void onAddTabComplete() {
    }

    protected void onExceptionHandle(int token, Object cookie, int event, Uri uri,
            ContentValues values, String where, String[] whereArgs, Exception e) {
    }
    protected void updateTabMemoryMode(int token, Object cookie) {
    }

    /**
     * No-editor mode always implies memory mode, so batch processing also avoids the provider.
     */
    public void setNoEditorMode(boolean isNoEditor) {
        mIsNoEditor = isNoEditor;
        setMemoryMode(isNoEditor);
    }

    /**
     * Sets whether incoming update and check-insert-or-update operations are
     * processed right away; otherwise they are queued to a batch for later
     * processing.
     */
    public void setToQueueMode(boolean processRightAway) {
        // Passing false makes later update and check-insert-or-update requests accumulate until
        // startProcessingOperations.
        mOperationHandlingQueue.setToQueueMode(processRightAway);
    }

    public final void startCheckInsertOrUpdate(int token, Object cookie, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_CHECK_INSERT_OR_UPDATE;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.uri = uri;
        args.projection = projection;
        args.selection = selection;
        args.selectionArgs = selectionArgs;
        args.orderBy = orderBy;
        args.cookie = cookie;
        msg.obj = args;
        // There are three paths. In immediate mode the request goes to the worker, or, in
        // no-editor mode, both hooks run synchronously on the caller's thread without touching the
        // provider. Otherwise the message is held in the batch.
        if (mOperationHandlingQueue.IsProcessingRightAway()) {
            if (!mIsNoEditor) {
                mWorkerThreadHandler.sendMessage(msg);
            } else {
                addTabMemoryMode(token, cookie);
                onAddTabComplete();
            }
        } else {
            mOperationHandlingQueue.add(msg);
        }
    }

    public final void startDelete(int token, Object cookie, Uri uri, String selection,
            String[] selectionArgs) {
        // Deletes are never batched; they always go straight to the worker.
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_DELETE;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.uri = uri;

        args.cookie = cookie;
        args.selection = selection;
        args.selectionArgs = selectionArgs;
        msg.obj = args;
        mWorkerThreadHandler.sendMessage(msg);
    }

    public void startProcessingOperations() {
        mOperationHandlingQueue.startProcessingOperations();
    }

    public void startQuery(int token, Object cookie, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String orderBy) {
        // Queries are never batched; they always go straight to the worker.
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_QUERY;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.uri = uri;
        args.projection = projection;
        args.selection = selection;
        args.selectionArgs = selectionArgs;
        args.orderBy = orderBy;
        args.cookie = cookie;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    public final void startUpdate(int token, Object cookie, Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_UPDATE;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.uri = uri;

        args.cookie = cookie;
        args.values = values;
        args.selection = selection;
        args.selectionArgs = selectionArgs;
        msg.obj = args;
        if (mOperationHandlingQueue.IsProcessingRightAway()) {
            if (!mIsNoEditor) {
                mWorkerThreadHandler.sendMessage(msg);
            } else {
                // The hook receives the request Uri, whose query parameters, such as taskTag,
                // carry the data the batch path reads.
                updateTabMemoryMode(token, args.uri);
                onAddTabComplete();
            }
        } else {
            mOperationHandlingQueue.add(msg);
        }
    }

    /**
     * Queues update and check-insert-or-update operations of the
     * AsyncQueryHandler and applies them as one batch when
     * {@link #startProcessingOperations()} is called.
     */
    class OperationQueue {
        /**
         * Messages waiting to be turned into provider operations.
         */
        private Queue<Message> mOperations;
        // Pending message is a queue of query/insert/update operation to be sent to user.
        private Queue<Operation> mPendingMessages;

        private boolean mProcessingRightAway;

        /**
         * Overwritten for each message, so the authority of the last message polled is the one the
         * batch is applied to.
         */
        private String mAuthority;

        /**
         * Scans from the first row and returns on the first TASK_TAG match, leaving the cursor on
         * that row for isUpdateRequired or isMinorUpdateRequired. For example, with three rows and
         * a match in the second, it returns true with the cursor at position 1. The getCount guard
         * ends the loop at once for an empty cursor.
         */
        private boolean checkIsExist(Cursor cursor, String taskTag) {
            cursor.moveToFirst();
            while (cursor.getCount() > 0) {
                if (cursor.getString(cursor.getColumnIndexOrThrow(TASK_TAG))
                        .equals(taskTag)) {
                    return true;
                }
                if (!cursor.moveToNext()) {
                    break;
                }
            }
            return false;
        }

        /**
         * After a failure while the batch is built, the first queriesCount built operations are
         * removed from the pending queue and handed to the memory hooks instead of being applied.
         */
        private void processUnhandledQueries(int queriesCount) {
            for (int i = 0; i < queriesCount; i++) {
                Operation op = mPendingMessages.poll();
                Message msg = op.mMsg;
                WorkerArgs args = (WorkerArgs) msg.obj;
                switch (msg.arg1) {
                    case EVENT_ARG_CHECK_INSERT_OR_UPDATE:
                        // not following operations [ update or insert ]
                        // executing single handler
                        addTabMemoryMode(op.mToken, args.cookie);
                        break;
                    case EVENT_ARG_UPDATE:
                        // not following update operation
                        // executing single handler
                        updateTabMemoryMode(op.mToken, args.uri);
                        break;
                    case EVENT_ARG_INSERT:
                        break;
                }
            }
        }

        public boolean IsProcessingRightAway() {
            return mProcessingRightAway;
        }

        public OperationQueue() {
            // Callers add on their own thread while the worker drains the queue.
            mOperations = new ConcurrentLinkedQueue<Message>();
            mPendingMessages = new LinkedList<Operation>();
            mProcessingRightAway = false;
        }

        /**
         * Adds an operation to the batch of operations queued in this instance.
         */
        public void add(Message op) {
            mOperations.add(op);
        }

        /**
         * Executes all queued operations in the batch. Results are sent back to
         * the handlers of the queued operations.
         */
        public void forceProcessingOperations() {
            // When the resolver is gone, the held messages stay queued for a later call.
            ContentResolver resolver = mResolver.get();
            if (resolver == null)
                return;
            if (mOperations.isEmpty())
                return;

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            Cursor cursor = null;
            int count = 0;
            WorkerArgs args = null;
            while (!mOperations.isEmpty()) {
                Message msg = mOperations.poll();
                args = (WorkerArgs) msg.obj;
                int token = msg.what;
                int event = msg.arg1;
                // Every message overwrites the authority, so mixed-authority batches go to the
                // last one.
                mAuthority = args.uri.getAuthority();
                ContentProviderOperation op = null;
                try {
                    switch (event) {
                        case EVENT_ARG_INSERT:
                            break;
                        case EVENT_ARG_UPDATE:
                            if (!mIsMemoryMode) {
                                // The tag for an update request comes from the Uri's taskTag query
                                // parameter.
                                String taskTag = args.uri.getQueryParameter("taskTag");
                                // An update joins the batch when no cursor has been opened yet in
                                // this run, when no row carries its tag, or when
                                // isMinorUpdateRequired reports a change. Only a
                                // check-insert-or-update message opens the cursor, so updates
                                // polled before any check request are always included.
                                if (cursor == null || !checkIsExist(cursor, taskTag)
                                        || isMinorUpdateRequired(token, args.uri, args.values,
                                                args.selection, args.selectionArgs, cursor)) {
                                    // Marks the message so that setPendingMessageResults stores
                                    // the update count as its result.
                                    msg.arg2 = OPERATION_UPDATE;

                                    op = ContentProviderOperation.newUpdate(args.uri)
                                            .withValues(args.values)
                                            .withSelection(args.selection, args.selectionArgs)
                                            .build();
                                    Operation operation = new Operation(token, op, msg);
                                    mPendingMessages.add(operation);
                                    operations.add(op);
                                    ++count;
                                }
                            } else {
                                updateTabMemoryMode(token, args.uri);
                            }
                            break;
                        case EVENT_ARG_CHECK_INSERT_OR_UPDATE:
                            int[] what = new int[1];
                            String[] tag = new String[1];
                            boolean isExist = false;

                            if (!mIsMemoryMode) {
                                ContentValues values = new ContentValues();
                                // Queried once per run, using the first check request's Uri with
                                // no selection; later messages in the same run reuse this cursor,
                                // and it is closed after the loop.
                                if (cursor == null) {
                                    cursor =
                                            resolver.query(args.uri, null, null,
                                                    new String[] {}, null);
                                }

                                // the task tag is the quoted value in the selection
                                String[] parse = args.selection.split("'");
                                // For example, "task_tag='abc'" splits into "task_tag=" and "abc",
                                // giving abc. A selection with no quote makes parse[1] throw,
                                // which the catch below turns into memory mode.
                                String taskTag = parse[1];

                                if (cursor != null && checkIsExist(cursor, taskTag)) {
                                    isExist = true;
                                    isUpdateRequired(args.cookie, cursor, values, what, tag);
                                    // is need to update.
                                    token = what[0];
                                    String calculatedTag = tag[0];
                                    msg.arg2 = OPERATION_UPDATE;
                                    if (token != UNDEFINED_FUNC_KEY) {
                                        op = ContentProviderOperation.newUpdate(args.uri)
                                                .withValues(values)
                                                .withSelection(
                                                        TASK_TAG + "=" + "'" + calculatedTag + "'",
                                                        new String[] {})
                                                .build();
                                        Operation operation =
                                                new Operation(token, op, msg);
                                        mPendingMessages.add(operation);
                                        operations.add(op);
                                        ++count;
                                    }
                                }

                                // Insert happens when no cursor is available or no row carries the
                                // tag; the token comes from prepareForInsertion.
                                if (!isExist) {
                                    prepareForInsertion(args.cookie, values, what);
                                    token = what[0];
                                    msg.arg2 = OPERATION_INSERT;
                                    op = ContentProviderOperation.newInsert(args.uri)
                                            .withValues(values)
                                            .build();
                                    Operation operation = new Operation(token, op, msg);
                                    mPendingMessages.add(operation);
                                    operations.add(op);
                                    ++count;
                                }
                            } else {
                                addTabMemoryMode(token, args.cookie);
                            }
                            break;
                    }
                } catch (Exception e) {
                    // Any failure while building, such as a query error, a hook exception or a bad
                    // parameter, switches to memory mode. From then on, earlier built operations,
                    // this message and all later messages of the run go through the hooks.
                    setMemoryMode(true);
                    if (mPendingMessages.size() > 0) {
                        processUnhandledQueries(count);
                    }
                    // this msg need to execute
                    switch (event) {
                        case EVENT_ARG_CHECK_INSERT_OR_UPDATE:
                            // not following operations [ update or insert ]
                            // executing single handler
                            addTabMemoryMode(token, args.cookie);
                            break;
                        case EVENT_ARG_UPDATE:
                            // not following update operation
                            // executing single handler
                            updateTabMemoryMode(token, args.uri);
                            break;
                        case EVENT_ARG_INSERT:
                            break;
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }
            // The provider is written only when no failure or no-editor mode switched memory mode
            // on.
            if (!mIsMemoryMode) {
                try {
                    // Runs on the calling thread, normally the worker. If every update was
                    // filtered out, operations may be empty.
                    ContentProviderResult[] results = resolver.applyBatch(mAuthority, operations);
                    // The results must be stored into each WorkerArgs before the replies are sent,
                    // because sendsPendingMessages removes the operations from the queue. A failed
                    // batch is only logged and its operations dropped; no completion replies are
                    // sent.
                    setPendingMessageResults(count, results);
                    sendsPendingMessages(count);
                } catch (Exception e) {
                    if (e instanceof SQLException ||
                            e instanceof OperationApplicationException ||
                            !(e instanceof RemoteException)) {
                    }
                    Log.e("AsyncQueryHandler", e.getMessage(), e);
                    // Clearing keeps the next run's pending entries aligned with index zero of its
                    // own results.
                    mPendingMessages.clear();
                }
            } else {
                // In memory mode one ADD_TAB reply goes to the last message's handler so that
                // onAddTabComplete runs on its looper. In no-editor mode this method already runs
                // on the caller's thread, so the callback is called directly.
                if (!mIsNoEditor) {
                    if (args != null) {
                        Message reply = args.handler.obtainMessage(EVENT_ARG_ADD_TAB);
                        reply.arg1 = EVENT_ARG_ADD_TAB;
                        reply.sendToTarget();
                    }
                } else {
                    onAddTabComplete();
                }

            }
        }

        /**
         * Returns true when the update should be kept. Tokens 1003 and 1007 compare a Uri query
         * parameter with the cursor's current row, treating null as an empty string, and token
         * 1004 compares numbers. Any other token keeps the update. For example, countText "5"
         * against a stored "5" gives false, so the update is dropped.
         */
        public boolean isMinorUpdateRequired(int token, Uri uri, ContentValues values,
                String selection, String[] selectionArgs, Cursor cursor) {
            boolean result = true;
            switch (token) {
                case 1003:
                    String countText = uri.getQueryParameter("countText");
                    String queryCountText =
                            cursor.getString(cursor.getColumnIndexOrThrow(COUNT_TEXT));
                    result =
                            !(countText == null ? "" : countText).equals((queryCountText == null) ? ""
                                    : queryCountText);
                    break;
                case 1004:
                    String countTextVisible = uri.getQueryParameter("countTextVisible");
                    int queryCountTextVisible =
                            cursor.getInt(cursor.getColumnIndexOrThrow(COUNT_TEXT_VISIBLE));
                    // A missing or non-numeric countTextVisible parameter throws
                    // NumberFormatException, which the caller catches and turns into memory mode.
                    result = Integer.parseInt(countTextVisible) != queryCountTextVisible;
                    break;
                case 1007:
                    String alternativeName = uri.getQueryParameter("alternativeName");
                    String queryAlternativeName =
                            cursor.getString(cursor.getColumnIndexOrThrow(ALTERNATIVE_NAME));
                    result =
                            !(alternativeName == null ? "" : alternativeName).equals((queryAlternativeName == null) ? ""
                                    : queryAlternativeName);
                    break;
            }
            return result;
        }

        /**
         * Takes the first queriesCount operations off the pending queue and replies with each
         * one's own token, which may be a key chosen by a hook rather than the caller's token.
         */
        void sendsPendingMessages(int queriesCount) {
            for (int i = 0; i < queriesCount; i++) {
                Operation op = mPendingMessages.poll();
                Message msg = op.mMsg;
                WorkerArgs args = (WorkerArgs) msg.obj;
                // passing the original token value back to the caller
                // on top of the event values in arg1.
                Message reply = args.handler.obtainMessage(op.mToken);
                reply.obj = args;
                reply.arg1 = msg.arg1;
                reply.arg2 = msg.arg2;
                reply.sendToTarget();
            }
        }

        // arg2 has mark for operation type
        void setPendingMessageResults(int queriesCount, ContentProviderResult[] results) {
            // Walks pending entries in applyBatch order, so results[i] belongs to the i-th entry.
            // Inserts get the new Uri and updates get the affected row count; entries are only
            // read here, and sendsPendingMessages removes them.
            int i = 0;
            for (Operation op : mPendingMessages) {
                if (i == queriesCount)
                    break;

                Message msg = op.mMsg;
                WorkerArgs args = (WorkerArgs) msg.obj;
                if (msg.arg2 == OPERATION_INSERT) {
                    args.result = results[i].uri;
                } else if (msg.arg2 == OPERATION_UPDATE) {
                    args.result = results[i].count;
                }
                ++i;
            }
        }

        /**
         * Sets whether operations are processed right away instead of being
         * queued. Note that the batch is applied to the authority of the Uris
         * passed in. If a blend of Uris are passed in, unexpected results will
         * occur.
         */
        public void setToQueueMode(boolean processRightAway) {
            mProcessingRightAway = processRightAway;
        }

        /**
         * Starts executing the batch of operations accumulated in the
         * AsyncQueryHandler up till this point.
         */
        public void startProcessingOperations() {
            // From now on, update and check requests go straight through until
            // setToQueueMode(false) is called.
            mProcessingRightAway = true;
            if (!mIsNoEditor) {
                // Posted to the worker so that the batch runs after requests already waiting
                // there, in the same serial order.
                Message msg = mWorkerThreadHandler.obtainMessage(EVENT_ARG_PROCESS_OPERATIONS);
                msg.arg1 = EVENT_ARG_PROCESS_OPERATIONS;
                msg.arg2 = mOperations.size();
                mWorkerThreadHandler.sendMessage(msg);
            } else {
                // In no-editor mode the batch runs synchronously on the caller's thread instead of
                // the worker.
                forceProcessingOperations();
            }
        }
    }
}

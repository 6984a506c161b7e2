/*
 * Keeps a set of tab fragments inside a host Fragment and registers each with the host's
 * FragmentManager under a tag made of a global prefix and the tab id. Only the tab whose id equals
 * currentId stays active in the manager; the other tabs are made inactive. Much of this is done by
 * reading and writing private fields of the platform Fragment, FragmentManager, LoaderManager and
 * transaction classes, and by calling their hidden methods through reflection, with Field and
 * Method lookups cached. The dispatch methods are named after fragment lifecycle steps and share
 * three pieces of state: the fragments map, stackSaved for tabs set aside while the host sits on
 * the back stack, and the control flag, which is set by dispatchStart and cleared by
 * dispatchPause. Fragments can also be created by class name from another package through a cached
 * package context.
 */
package com.htc.fragment.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LocalFragmentManager {
	static final String TAG = "LocalFragmentManager";

	/**
	 * One step of a fragment transaction. doOperation runs it in currentTransaction when that is
	 * set; otherwise it runs it in a fresh transaction that is committed at once.
	 */
	private interface Operation {
		void execute(final FragmentTransaction transaction);
	}

	/**
	 * The key is the class name, a space and the field name. The receiver's runtime class is not
	 * part of the key, so a given cls and name always reuse the first Field found.
	 */
	private Map<String, Field> fieldCache = new HashMap<String, Field>();

	/**
	 * getMethod and getAvailableMethod build keys in the same "class name, method name, parameter
	 * types" format, so they read and fill the same entries.
	 */
	private Map<String, Method> methodCache = new HashMap<String, Method>();

	private Fragment host;

	/**
	 * Holds one Context per package name and is emptied by dispatchDestroy.
	 */
	private Map<String, Context> packageContexts;

	/**
	 * Tracked tabs, keyed by global tag; dispatchSaveInstanceState turns these keys back into ids.
	 */
	private Map<String, Fragment> fragments;
	/**
	 * Filled by dispatchDestroyView and drained and cleared by dispatchCreateView. Its keys are
	 * weak, so an entry can drop out once nothing else holds its tag string.
	 */
	private Map<String, Fragment> stackSaved;

	private String globalId = "";
	/**
	 * With the default empty globalId, the id "news" maps to the tag ".news".
	 */
	private String globalTagPrefix = ".";

	/**
	 * Stays null until setCurrentId is called; string concatenation then yields the tag prefix
	 * followed by "null".
	 */
	private String currentId;

	/**
	 * True between dispatchStart and dispatchPause; dispatchResume picks its branch on this flag.
	 */
	private boolean control = false;

	private FragmentTransaction currentTransaction;

	/**
	 * Fragment fields that saveState records and loadState writes back around the manager's
	 * makeInactive, so that whatever that call changes in them is undone.
	 */
	private static final String[] FIELDS_TO_SAVE = {
		"mIndex", "mWho", "mAdded", "mRemoving", "mResumed",
		"mFromLayout", "mInLayout", "mRestored", "mBackStackNesting",
		"mFragmentManager", "mActivity", "mFragmentId",
		"mContainerId", "mTag", "mHidden", "mDetached",
		"mRetaining", "mLoaderManager",
		"mLoadersStarted", "mCheckedForLoaderManager" };

	public LocalFragmentManager(Fragment host) {
		this.host = host;
		this.packageContexts = new HashMap<String, Context>();
		this.fragments = new HashMap<String, Fragment>();
		this.stackSaved = new WeakHashMap<String, Fragment>();
	}

	/**
	 * Reads a static field, because the receiver passed on is null.
	 */
	private Object accessField(Class<?> cls, String name) {
		return accessField(null, cls, name);
	}

	/**
	 * Reads the field with access switched on and then restores the previous accessible flag. Any
	 * failure, including a missing field, is rethrown as a RuntimeException.
	 */
	@SuppressWarnings("unchecked")
	private Object accessField(Object receiver, Class<?> cls, String name) {
		try {
			Field field = getField(receiver, cls, name);
			boolean accessible = field.isAccessible();
			try {
				field.setAccessible(true);
				return field.get(receiver);
			} finally {
				// safeguard
				field.setAccessible(accessible);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	private boolean activityIsResumed() {
		return (Boolean) accessField(host.getActivity(), Activity.class, "mResumed");
	}

	/**
	 * The write counterpart of accessField, with the same temporary access and the same exception
	 * wrapping.
	 */
	private void assignField(Object receiver, Class<?> cls, String name, Object value) {
		try {
			Field field = getField(receiver, cls, name);
			boolean accessible = field.isAccessible();
			try {
				field.setAccessible(true);
				field.set(receiver, value);
			} finally {
				// safeguard
				field.setAccessible(accessible);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void doOperation(Operation operation) {
		if (currentTransaction != null) {
			operation.execute(currentTransaction);
		} else {
			FragmentTransaction transaction = host.getFragmentManager().beginTransaction();
			operation.execute(transaction);
			// commit only schedules the transaction; the manager runs it later on the main thread.
			transaction.commit();
		}
	}

	/**
	 * Logs the throwable with one line per stack frame, then recurses into each cause in turn.
	 */
	private void dump(Throwable e) {
		Log.e(TAG, e + ":");
		for (StackTraceElement e0 : e.getStackTrace()) {
			Log.e(TAG, "    at " + e0.getClassName() + "." + e0.getMethodName() + "(" + e0.getFileName() + ":" + e0.getLineNumber() + ")");
		}
		if (e.getCause() != null) {
			Log.e(TAG, "Caused by");
			dump(e.getCause());
		}
	}

	/**
	 * Class.getMethod finds only public methods, inherited ones included. For example, class a.B,
	 * name onRestart and no parameter types give the key "a.B onRestart []".
	 */
	private Method getAvailableMethod(Class<?> cls, String name, Class... parameterTypes) {
		StringBuilder builder = new StringBuilder();
		builder.append(cls.getName());
		builder.append(" ");
		builder.append(name);
		builder.append(" ");
		builder.append(Arrays.toString(parameterTypes));
		String key = builder.toString();
		return getAvailableMethod(key, cls, name, parameterTypes);
	}

	/**
	 * A missing method surfaces as a RuntimeException whose cause is NoSuchMethodException;
	 * restartFragment and loadFragment check for exactly that cause.
	 */
	private Method getAvailableMethod(String key, Class<?> cls, String name, Class... parameterTypes) {
		Method method = null;
		if (methodCache.containsKey(key)) {
			method = methodCache.get(key);
		} else {
			try {
				method = cls.getMethod(name, parameterTypes);
				methodCache.put(key, method);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
		return method;
	}

	/**
	 * Contexts are cached per package until dispatchDestroy. CONTEXT_INCLUDE_CODE lets the
	 * returned context load classes from that package; the platform allows it only for a package
	 * that runs under this app's user id, and throws a SecurityException for any other.
	 */
	private Context getContextByPackage(String name) throws NameNotFoundException {
		Context context = null;
		if (packageContexts.containsKey(name)) {
			context = packageContexts.get(name);
		} else {
			context = host.getActivity().createPackageContext(name, Context.CONTEXT_INCLUDE_CODE);
			packageContexts.put(name, context);
		}
		return context;
	}

	/**
	 * Walks up from the receiver's class, or from cls when the receiver is null, until it reaches
	 * cls, then asks that class for its declared field. If cls is not in the chain, the walk stops
	 * at Object, the lookup fails and a RuntimeException is thrown.
	 */
	private Field getField(Object receiver, Class<?> cls, String name) {
		Field field = null;
		String key = cls.getName() + " " + name;
		if (fieldCache.containsKey(key)) {
			field = fieldCache.get(key);
		} else {
			try {
				Class<?> type = receiver == null ? cls : receiver.getClass();
				while (type != cls && type != Object.class) {
					type = type.getSuperclass();
				}
				field = type.getDeclaredField(name);
				fieldCache.put(key, field);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return field;
	}

	/**
	 * lookUp allows a lookup in the host's FragmentManager when the tag is not tracked. A fragment
	 * found there with mBackStackNesting above zero is returned but not added to fragments.
	 */
	private Fragment getFragment(String id, boolean lookUp) {
		String tag = getGlobalTag(id);
		Fragment fragment = null;
		if (fragments.containsKey(tag)) {
			fragment = fragments.get(tag);
		} else if (lookUp) {
			fragment = host.getFragmentManager().findFragmentByTag(tag);
			// A nesting count above zero means a back stack entry holds the fragment, so it is
			// returned without being tracked. dispatchDestroyView raises this count for tabs it
			// sets aside.
			boolean inBackStack = fragment != null && (Integer) accessField(fragment, Fragment.class, "mBackStackNesting") > 0;
			if (fragment != null && !inBackStack) {
				fragments.put(tag, fragment);
			}
		}
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, Thread.currentThread().getName() + ": " + getClass().getName() + " getFragment(" + id + ", " + lookUp + ") " + fragment);
		}
		return fragment;
	}

	/**
	 * Example: with globalId "main" the prefix is "main.", so the id "news" becomes "main.news".
	 */
	private String getGlobalTag(String id) {
		return globalTagPrefix + id;
	}

	/**
	 * First looks for a method declared on cls itself, at any visibility. If there is none, it
	 * falls back to public methods, including inherited ones. A non-public method declared only in
	 * a superclass is not found.
	 */
	private Method getMethod(Class<?> cls, String name, Class... parameterTypes) {
		Method method = null;
		String key = cls.getName() + " " + name + " " + Arrays.toString(parameterTypes);
		if (methodCache.containsKey(key)) {
			method = methodCache.get(key);
		} else {
			try {
				method = cls.getDeclaredMethod(name, parameterTypes);
				methodCache.put(key, method);
			} catch (NoSuchMethodException e) {
				try {
					method = getAvailableMethod(key, cls, name, parameterTypes);
					methodCache.put(key, method);
				} catch (Exception ex) {
						throw new RuntimeException(ex);
				}
			}
		}
		return method;
	}

	/**
	 * Calls the method with access switched on and then restores the flag. On failure it logs the
	 * call and the stack trace. An InvocationTargetException is unwrapped, so the
	 * RuntimeException's cause is the exception thrown by the invoked method itself.
	 */
	@SuppressWarnings("unchecked")
	private Object invoke(Object receiver, Method method, Object... args) {
		boolean accessible;
		try {
			accessible = method.isAccessible();
			try {
				method.setAccessible(true);
				return method.invoke(receiver, args);
			} finally {
				method.setAccessible(accessible);
			}
		} catch (Exception e) {
			Log.e(TAG, "invoke(" + receiver + ", " + method + ", " + Arrays.toString(args) + ")");
			if (e instanceof InvocationTargetException) {
				dump(((InvocationTargetException) e).getTargetException());
				throw new RuntimeException(((InvocationTargetException) e).getTargetException());
			} else {
				dump(e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * True once the manager has saved its state. addFragment, hideFragment, showFragment,
	 * pauseFragment and resumeFragment then do nothing, because committing a transaction after
	 * state is saved makes the platform throw.
	 */
	private boolean isStateSaved() {
		FragmentManager fm = host.getFragmentManager();
		return (Boolean) accessField(fm, fm.getClass(), "mStateSaved");
	}

	/**
	 * The Fragment fields are written first, which puts mActivity back before getActivity decides
	 * whether to restore the LoaderManager's retaining flag.
	 */
	private void loadState(Fragment fragment, Map<String, Object> state) {
		for (String key : FIELDS_TO_SAVE) {
			assignField(fragment, Fragment.class, key, state.get(key));
		}
		if (fragment.getActivity() != null) {
			LoaderManager loaderManager = fragment.getLoaderManager();
			assignField(loaderManager, loaderManager.getClass(), "mRetaining", state.get("loaderManagerRetaining"));
		}
	}

	/**
	 * If the fragment already holds an index, that index is cleared to -1 and offered back through
	 * mAvailIndices, creating the list if it is missing, so that the manager's makeActive handles
	 * the fragment again.
	 */
	private void makeActive(Fragment fragment) {
		FragmentManager fm = host.getFragmentManager();
		int index = (Integer) accessField(fragment, Fragment.class, "mIndex");
		if (index > -1) {
			assignField(fragment, Fragment.class, "mIndex", -1);
			@SuppressWarnings("unchecked")
			List<Integer> avails = (List<Integer>) accessField(fm, fm.getClass(), "mAvailIndices");
			if (avails == null) {
				avails = new ArrayList<Integer>();
				assignField(fm, fm.getClass(), "mAvailIndices", avails);
			}
			avails.add(index);
		}
		invoke(fm, getMethod(fm.getClass(), "makeActive", Fragment.class), fragment);
	}

	/**
	 * Records the tracked fields, keeping the LoaderManager retaining flag forced to true during
	 * the call, and then calls the manager's makeInactive. Afterward it drops the last entry of
	 * mAvailIndices, taken here to be the index just freed, and writes every recorded field back,
	 * so the fragment keeps its index and its links.
	 */
	private void makeInactive(Fragment fragment) {
		HashMap<String, Object> state = new HashMap<String, Object>();
		saveState(fragment, state);
		FragmentManager fm = host.getFragmentManager();
		int index = (Integer) accessField(fragment, Fragment.class, "mIndex");
		invoke(fm, getMethod(fm.getClass(), "makeInactive", Fragment.class), fragment);
		if (index > -1) {
			List<?> avails = (List<?>) accessField(fm, fm.getClass(), "mAvailIndices");
			avails.remove(avails.size() - 1);
		}
		loadState(fragment, state);
	}

	/**
	 * Calls the manager's five-argument moveToState with false as the last argument.
	 */
	private void moveToState(Fragment fragment, int newState, int transit, int transitionStyle) {
		FragmentManager fm = host.getFragmentManager();
		invoke(fm, getMethod(fm.getClass(), "moveToState", Fragment.class, int.class, int.class, int.class, boolean.class),
				fragment, newState, transit, transitionStyle, false);
	}

	/**
	 * Consumes a one-shot flag that dispatchRestart stores in the fragment's arguments under this
	 * manager's toString() plus ".restart". The key is therefore unique to each instance. The flag
	 * is removed even when it is false.
	 */
	private void restartFragment(Fragment fragment) {
		Bundle extras = fragment.getArguments();
		if (extras != null) {
			boolean restart = extras.getBoolean(this + ".restart");
			extras.remove(this + ".restart");
			if (restart) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, Thread.currentThread().getName() + ": " + getClass().getName() + " restartFragment(" + fragment + ")");
				}
				try {
					// A fragment class without a public no-argument onRestart is skipped quietly;
					// any other failure is rethrown.
					invoke(fragment, getAvailableMethod(fragment.getClass(), "onRestart"));
				} catch (RuntimeException e) {
					if (!(e.getCause() instanceof NoSuchMethodException)) {
						throw e;
					}
				}
			}
		}
	}

	/**
	 * Sets the LoaderManager's mRetaining to true after recording its old value; loadState
	 * restores that value.
	 */
	private void saveState(Fragment fragment, Map<String, Object> state) {
		if (fragment.getActivity() != null) {
			LoaderManager loaderManager = fragment.getLoaderManager();
			state.put("loaderManagerRetaining", accessField(loaderManager, loaderManager.getClass(), "mRetaining"));
			assignField(loaderManager, loaderManager.getClass(), "mRetaining", true);
		}
		for (String key : FIELDS_TO_SAVE) {
			state.put(key, accessField(fragment, Fragment.class, key));
		}
	}

	/**
	 * Does nothing once state is saved, and throws if the id is already tracked. The add is
	 * surrounded by two queued actions: the first stashes the manager's mAvailIndices and sets it
	 * to null, and the second puts it back. When doOperation commits, the transaction is queued
	 * between them, so the add runs while the list is hidden.
	 */
	public void addFragment(int container, final String id, final Fragment fragment) {
		if (!isStateSaved()) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, Thread.currentThread().getName() + ": " + getClass().getName() + " addFragment(" + container + ", " + id
						+ ", " + fragment + ")");
			}
			final String tag = getGlobalTag(id);
			if (fragments.get(tag) != null) {
				throw new RuntimeException(
						"Duplicated Fragment ID: " + id + ", please check your tag strings when using CarouselHost.addTab().");
			}
			final FragmentManager fm = host.getFragmentManager();
			final Class<?> cls = fm.getClass();
			// A one-element array lets the two anonymous Runnables share the stashed list, since
			// captured locals must be effectively final.
			final List[] avails = new List[1];
			invoke(fm, getMethod(cls, "enqueueAction", Runnable.class, boolean.class), new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					avails[0] = (List) accessField(fm, cls, "mAvailIndices");
					assignField(fm, cls, "mAvailIndices", null);
				}
			}, true);
			this.doOperation(new Operation() {
				@Override
				public void execute(FragmentTransaction transaction) {
					transaction.add(container, fragment, tag);
					// doOperation runs this at once, so the tab is tracked before the committed
					// transaction actually executes.
					fragments.put(tag, fragment);
				}
			});
			invoke(fm, getMethod(cls, "enqueueAction", Runnable.class, boolean.class), new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					 assignField(fm, cls, "mAvailIndices", avails[0]);
				}
			}, true);
		}
	}

	/**
	 * name is either a plain class name or "package/class"; a NameNotFoundException is rethrown as
	 * a RuntimeException.
	 */
	public void addFragment(int container, String id, String name, Bundle extras) {
		try {
			addFragment(container, id, loadFragment(name, extras));
		} catch (NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * When stackSaved is empty, it rebuilds activity from the ids written by
	 * dispatchSaveInstanceState, where getFragment may adopt fragments found in the manager.
	 * Otherwise the host is returning from the back stack, so the tabs set aside there are used
	 * and then forgotten. In both cases the current tab is made active and every other tab
	 * inactive.
	 */
	public void dispatchCreateView(Bundle savedInstanceState) {
		String tag = getGlobalTag(getCurrentId());
		if (stackSaved.isEmpty()) {
			if (savedInstanceState != null) {
				CharSequence[] ids = savedInstanceState.getCharSequenceArray(host.getClass().getSimpleName() + ".tabs");
				if (ids != null) {
					for (CharSequence id : ids) {
						Fragment fragment = getFragment((String) id);
						if (fragment != null) {
							if (getGlobalTag((String) id).equals(tag)) {
								makeActive(fragment);
							} else {
								makeInactive(fragment);
							}
						}
					}
				}
			}
		} else {
			for (String tag0 : stackSaved.keySet()) {
				Fragment fragment = stackSaved.get(tag0);
				if (fragment != null) {
					if (tag0.equals(tag)) {
						makeActive(fragment);
					} else {
						makeInactive(fragment);
					}
				}
			}
			stackSaved.clear();
		}
	}

	/**
	 * Unless stopped is true, it scans the manager's pending transactions for ops whose tracked
	 * fragment the manager cannot yet find by tag. Each such op is unlinked from its transaction's
	 * doubly linked op list. A fragment whose op was an add or replace is dropped from tracking
	 * rather than removed. Every other tracked fragment is made active and removed through the
	 * manager. Package contexts and tracking are cleared in every case.
	 */
	public void dispatchDestroy(boolean stopped) {
		if (!stopped) {
			// get all current fragments
			Set<Fragment> removes = new HashSet<Fragment>(this.fragments.values());
			Set<Fragment> removed = new HashSet<Fragment>();
			FragmentManager fm = host.getFragmentManager();
			Object[] tmpActs = (Object[]) accessField(fm, fm.getClass(), "mTmpActions");
			if (tmpActs != null && tmpActs.length > 0) {
				Class<?> cls = null;
				int ADD = 0;
				int REPLACE = 0;
				for (Object tmpAct : tmpActs) {
					if (tmpAct != null && tmpAct instanceof FragmentTransaction) {
						if (cls == null) {
							cls = tmpAct.getClass();
							// The op code constants are static fields of the transaction class and
							// are read once, from the first transaction found.
							ADD = (Integer) accessField(tmpAct.getClass(), "OP_ADD");
							REPLACE = (Integer) accessField(tmpAct.getClass(), "OP_REPLACE");
						}
						FragmentTransaction transaction = (FragmentTransaction) tmpAct;
						Object op = accessField(transaction, cls, "mHead");
						while (op != null) {
							Class<?> cls_ = op.getClass();
							Fragment fragment = (Fragment) accessField(op, cls_, "fragment");
							if (fm.findFragmentByTag(fragment.getTag()) == null && removes.contains(fragment)) {
								int cmd = (Integer) accessField(op, cls_, "cmd");
								if (cmd == ADD || cmd == REPLACE) {
									removed.add(fragment);
								}
								// remove from OP list
								Object prev = accessField(op, cls_, "prev");
								Object next = accessField(op, cls_, "next");
								if (prev != null) {
									assignField(prev, cls_, "next", accessField(op, cls_, "next"));
								} else {
									assignField(transaction, cls, "mHead", accessField(op, cls_, "next"));
								}
								if (next != null) {
									assignField(next, cls_, "prev", accessField(op, cls_, "prev"));
								} else {
									assignField(transaction, cls, "mTail", accessField(op, cls_, "prev"));
								}
							}
							// An unlinked op still points to its old successor, so the walk
							// carries on past it.
							op = accessField(op, cls_, "next");
						}
					}
				}
			}
			// The loop runs over a copy of the keys, so removing entries from fragments during it
			// does not break iteration.
			for (String tag : fragments.keySet().toArray(new String[fragments.size()])) {
				Fragment fragment = fragments.get(tag);
				if (removed.contains(fragment)) {
					removes.remove(fragment);
					fragments.remove(tag);
				}
			}
			for (Fragment fragment : removes) {
				// Each fragment is made active before the manager's removeFragment is called on
				// it.
				makeActive(fragment);
				invoke(fm, getMethod(fm.getClass(), "removeFragment", Fragment.class, int.class, int.class), fragment, 0, 0);
			}
		}
		packageContexts.clear();
		fragments.clear();
	}

	/**
	 * Acts only when the host's hidden isInBackStack returns true. The host's state is saved into
	 * its mSavedFragmentState first. The method then looks in pending transactions for an op that
	 * removes the host, either a remove of the host or a replace that lists it as removed. When
	 * that op is its transaction's tail and has a removed list, every tracked tab is taken out of
	 * the manager and set aside in stackSaved.
	 */
	public void dispatchDestroyView() {
		// only handles the back stack case
		if ((Boolean) invoke(host, getMethod(Fragment.class, "isInBackStack"))) {
			Bundle saved = new Bundle();
			host.onSaveInstanceState(saved);
			assignField(host, Fragment.class, "mSavedFragmentState", saved);
			FragmentManager fm = host.getFragmentManager();
			Object[] tmpActs = (Object[]) accessField(fm, fm.getClass(), "mTmpActions");
			if (tmpActs != null && tmpActs.length > 0) {
				Class<?> cls = null;
				int REMOVE = 0;
				int REPLACE = 0;
				for (Object tmpAct : tmpActs) {
					if (tmpAct != null && tmpAct instanceof FragmentTransaction) {
						if (cls == null) {
							cls = tmpAct.getClass();
							REMOVE = (Integer) accessField(cls, "OP_REMOVE");
							REPLACE = (Integer) accessField(cls, "OP_REPLACE");
						}
						FragmentTransaction transaction = (FragmentTransaction) tmpAct;
						Object head = accessField(transaction, cls, "mHead");
						Object tail = accessField(transaction, cls, "mTail");
						Object op = head;
						while (op != null) {
							Class<?> cls_ = op.getClass();
							int cmd = (Integer) accessField(op, cls_, "cmd");
							boolean found = false;
							if (cmd == REMOVE) {
								if (host == accessField(op, cls_, "fragment")) {
									found = true;
								}
							} else if (cmd == REPLACE) {
								List<Fragment> removed = (List<Fragment>) accessField(op, cls_, "removed");
								if (removed != null) {
									for (Fragment fragment : removed) {
										if (host == fragment) {
											found = true;
											break;
										}
									}
								}
							}
							// Both conditions must hold; a match that is not the tail is passed
							// over and the walk goes on. Once the tail is reached, the walk of
							// that transaction ends either way.
							if (op == tail && found) {

								List<Fragment> removed = (List<Fragment>) accessField(op, cls_, "removed");
								if (removed != null) {
									Fragment[] frags = fragments.values().toArray(new Fragment[fragments.size()]);
									for (Fragment fragment : frags) {
										// Raising the nesting count makes getFragment treat the
										// tab as held by the back stack.
										assignField(fragment, Fragment.class, "mBackStackNesting", 1 + (Integer) accessField(fragment,
												Fragment.class, "mBackStackNesting"));
										fragments.remove(fragment.getTag());
										stackSaved.put(fragment.getTag(), fragment);
										invoke(fm, getMethod(fm.getClass(), "removeFragment", Fragment.class, int.class, int.class),
												fragment, 0, 0);
										// Adds the tab to the replace op's removed list, next to
										// the host.
										removed.add(fragment);
									}
								}
								break;
							} else {
								op = accessField(op, cls_, "next");
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Each fragment gets its own hide or show operation.
	 */
	public void dispatchHiddenChanged(boolean hidden) {
		for (Fragment fragment : this.fragments.values()) {
			if (hidden) {
				this.hideFragment(fragment);
			} else {
				this.showFragment(fragment);
			}
		}
	}

	/**
	 * Every tracked fragment is made active again. The stopped argument is not read.
	 */
	public void dispatchPause(boolean stopped) {
		for (Fragment fragment : this.fragments.values()) {
			makeActive(fragment);
		}
		this.control = false;
	}

	/**
	 * Only fragments that have an arguments Bundle receive the flag. restartFragment consumes it
	 * the next time the fragment is made the current tab by dispatchStart, dispatchResume or
	 * resumeFragment.
	 */
	public void dispatchRestart() {
		for (Fragment fragment : this.fragments.values()) {
			Bundle extras = fragment.getArguments();
			if (extras != null) {
				extras.putBoolean(this + ".restart", true);
			}
		}
	}

	/**
	 * After dispatchStart, only the non-current tabs need work: their menus are hidden and they
	 * are made inactive. Without a prior dispatchStart, it behaves like dispatchStart but leaves
	 * control unchanged.
	 */
	public void dispatchResume() {
		if (this.control) {
			String tag = getGlobalTag(getCurrentId());
			for (String tag0 : this.fragments.keySet()) {
				Fragment fragment = fragments.get(tag0);
				if (!tag0.equals(tag)) {
					fragment.setMenuVisibility(false);
					makeInactive(fragment);
				}
			}
		} else {
			String tag = getGlobalTag(getCurrentId());
			for (String tag0 : this.fragments.keySet()) {
				Fragment fragment = fragments.get(tag0);
				if (tag0.equals(tag)) {
					makeActive(fragment);
					restartFragment(fragment);
				} else {
					makeInactive(fragment);
				}
			}
		}
	}

	/**
	 * Stores the ids of all tracked tabs, not only the current one. Example: with prefix "main."
	 * the tag "main.news" is saved as "news" under the key "<host simple class name>.tabs".
	 */
	public void dispatchSaveInstanceState(Bundle outState) {
		String key = this.host.getClass().getSimpleName();
		List<String> ids = new ArrayList<String>();
		for (String tag : this.fragments.keySet()) {
			ids.add(tag.substring(this.globalTagPrefix.length()));
		}
		outState.putCharSequenceArray(key + ".tabs", ids.toArray(new String[ids.size()]));
	}

	/**
	 * Activates the current tab and runs its restart hook, makes the other tabs inactive, and sets
	 * control.
	 */
	public void dispatchStart() {
		String tag = getGlobalTag(getCurrentId());
		for (String tag0 : this.fragments.keySet()) {
			Fragment fragment = fragments.get(tag0);
			if (tag0.equals(tag)) {
				makeActive(fragment);
				restartFragment(fragment);
			} else {
				makeInactive(fragment);
			}
		}
		this.control = true;
	}

	public int getContainerId(Fragment fragment) {
		return (Integer) accessField(fragment, Fragment.class, "mContainerId");
	}

	/**
	 * For "a.b/.C" this returns the cached context of package "a.b"; a name with no slash uses the
	 * host's activity.
	 */
	public Context getContext(String name) throws NameNotFoundException {
		int index = name.indexOf('/');
		if (index > -1) {
			String pkgName = name.substring(0, index);
			return getContextByPackage(pkgName);
		} else {
			return host.getActivity();
		}
	}

	/**
	 * Looks only at tracked tabs and never searches the manager.
	 */
	public Fragment getCurrentFragment() {
		return fragments.get(getGlobalTag(this.currentId));
	}

	public String getCurrentId() {
		return currentId;
	}

	public Fragment getFragment(String id) {
		return getFragment(id, true);
	}

	public String getGlobalId() {
		return globalId;
	}

	public Fragment getHost() {
		return host;
	}

	/**
	 * Skipped once state is saved, like showFragment.
	 */
	public void hideFragment(final Fragment fragment) {
		if (!isStateSaved()) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, Thread.currentThread().getName() + ": " + getClass().getName() + " hideFragment(" + fragment + ")");
			}
			this.doOperation(new Operation() {
				@Override
				public void execute(FragmentTransaction transaction) {
					transaction.hide(fragment);
				}
			});
		}
	}

	/**
	 * The class name is resolved as follows: "a.b/.C" becomes "a.b.C", "a.b/x.C" becomes "x.C",
	 * and a name without a slash is used as it is. Fragment.instantiate loads the class through
	 * the chosen context's class loader.
	 */
	public Fragment loadFragment(String name, Bundle args) throws NameNotFoundException {
		Context context = getContext(name);
		int idx = name.indexOf('/');
		String className = name;
		if (idx > -1) {
			className = name.substring(idx + 1);
			if (className.charAt(0) == '.') {
				className = name.substring(0, idx) + className;
			}
		}
		Fragment fragment = Fragment.instantiate(context, className, args);
		String basePkgName = getHost().getActivity().getPackageName();
		// Only a fragment from another package gets setPackageContext. If that method is missing,
		// the error message lists the two methods the fragment must provide.
		if (!basePkgName.equals(context.getPackageName())) {
			try {
				invoke(fragment, getAvailableMethod(fragment.getClass(), "setPackageContext", Context.class), context);
			} catch (RuntimeException e) {
				if (e.getCause() instanceof NoSuchMethodException) {
					StringBuilder builder = new StringBuilder();
					builder.append("Pluggable fragment must implement two methods:\n");
					builder.append("-----------------------------------------------------------------------------------------------------------\n");
					builder.append("    private Context packageContext;\n");
					builder.append("    public void setPackageContext(Context packageContext) {\n");
					builder.append("        this.packageContext = packageContext;\n");
					builder.append("    }\n");
					builder.append("    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {\n");
					builder.append("        if (packageContext != null) {\n");
					builder.append("            return (LayoutInflater)packageContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);\n");
					builder.append("        }\n");
					builder.append("        return getActivity().getLayoutInflater();\n");
					builder.append("    }\n");
					builder.append("-----------------------------------------------------------------------------------------------------------\n");
					throw new RuntimeException(builder.toString());
				} else {
					throw e;
				}
			}
		}
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, Thread.currentThread().getName() + ": " + getClass().getName() + " loadFragment(" + name + ", " + args + ") "
					+ fragment);
		}
		return fragment;
	}

	/**
	 * Acts only on a resumed fragment: it moves it back to the platform's STARTED state, read from
	 * Fragment by reflection, and then makes it inactive.
	 */
	public void pauseFragment(Fragment fragment) {
		if (!isStateSaved() && fragment.isResumed()) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, Thread.currentThread().getName() + ": " + getClass().getName() + " pauseFragment(" + fragment + ")");
			}
			moveToState(fragment, (Integer) accessField(Fragment.class, "STARTED"), 0, 0);
			makeInactive(fragment);
		}
	}

	/**
	 * With keepCache, the fragment is only untracked and stays in the manager. Without it, the
	 * fragment is removed in a transaction and untracked. A null fragment does nothing.
	 */
	public void removeFragment(final Fragment fragment, boolean keepCache) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, Thread.currentThread().getName() + ": " + getClass().getName() + " removeFragment(" + fragment + ", " + keepCache + ")");
		}
		if (keepCache || fragment == null) {
			if (fragment != null) {
				fragments.remove(fragment.getTag());
			}
		} else if (fragment != null) {
			this.doOperation(new Operation() {
				@Override
				public void execute(FragmentTransaction transaction) {
					transaction.remove(fragment);
					fragments.remove(fragment.getTag());
				}
			});
		}
	}

	public void removeFragment(String id, boolean keepCache) {
		if (keepCache) {
			fragments.remove(getGlobalTag(id));
		} else {
			// lookUp is false, so only a tracked id can be removed; an unknown id yields null and
			// nothing happens.
			removeFragment(getFragment(id, false), keepCache);
		}
	}

	/**
	 * Acts only while state is unsaved, the activity is resumed and the fragment is added but not
	 * resumed. It activates the fragment, runs its restart hook and then moves it to RESUMED.
	 */
	public void resumeFragment(Fragment fragment) {
		if (!isStateSaved() && activityIsResumed() && !fragment.isResumed() && (Boolean) accessField(fragment, Fragment.class, "mAdded")) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, Thread.currentThread().getName() + ": " + getClass().getName() + " resumeFragment(" + fragment + ")");
			}
			makeActive(fragment);
			restartFragment(fragment);
			moveToState(fragment, (Integer) accessField(Fragment.class, "RESUMED"), 0, 0);
		}
	}

	/**
	 * Writes mArguments directly, so it also works on an active fragment, where
	 * Fragment.setArguments throws.
	 */
	public void setArguments(Fragment fragment, Bundle extras) {
		assignField(fragment, Fragment.class, "mArguments", extras);
	}

	public void setCurrentId(String currentId) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, Thread.currentThread().getName() + ": " + getClass().getName() + " setCurrentId(" + currentId + ")");
		}
		this.currentId = currentId;
	}

	/**
	 * Changes how ids map to tags from now on; tabs already tracked keep their keys under the old
	 * prefix.
	 */
	public void setGlobalId(String globalId) {
		this.globalId = globalId;
		this.globalTagPrefix = this.globalId + ".";
	}

	/**
	 * Skipped once state is saved; otherwise one show operation.
	 */
	public void showFragment(final Fragment fragment) {
		if (!isStateSaved()) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, Thread.currentThread().getName() + ": " + getClass().getName() + " showFragment(" + fragment + ")");
			}
			this.doOperation(new Operation() {
				@Override
				public void execute(FragmentTransaction transaction) {
					transaction.show(fragment);
				}
			});
		}
	}

}

/*
 * Lists stored recordings through a database-backed cursor adapter wrapped in a timed-undo swipe
 * adapter, and routes taps to the recording, playback, settings, about and feedback screens.
 * Records are deleted in three ways: swiping a row away (committed when the undo timeout expires),
 * the per-row overflow menu followed by a confirm dialog, or multi-select action mode followed by
 * a confirm dialog; renaming goes through a text input dialog. Dialog results return through
 * onConfirmResult and onFinishTextInputDialog, which read ids from the dialog arguments, change
 * the database, then reload the cursor. mActionMode is the shared state: while it is non-null,
 * overflow taps are ignored and swipe-to-dismiss is off. The cursor is loaded in onStart, replaced
 * after each change and cleared in onDestroy.
 */
package com.welbedex.snappcorder.ui.activities;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.TimedUndoAdapter;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.splunk.mint.Mint;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.Snappcorder;
import com.welbedex.snappcorder.data.ScDbHandler;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.services.ManualExtractionService;
import com.welbedex.snappcorder.ui.adapters.ScCursorAdapter;
import com.welbedex.snappcorder.ui.controls.DynamicListView2;
import com.welbedex.snappcorder.ui.dialogs.ConfirmDialog;
import com.welbedex.snappcorder.ui.dialogs.DialogConstants;
import com.welbedex.snappcorder.ui.dialogs.TextInputDialog;

import org.joda.time.DateTime;

public class SnappcordingListActivity extends ActionBarActivity
        implements TextInputDialog.TextInputDialogListener
                , View.OnClickListener, AdapterView.OnItemClickListener
                , AbsListView.RecyclerListener, AbsListView.MultiChoiceModeListener
                , ConfirmDialog.ConfirmDialogListener {

  public static final String TAG = SnappcordingListActivity.class.getSimpleName();

  /**
   * Static, so it outlives a recreated activity in the same process; once the user taps the
   * snackbar action, later onCreate calls skip the evaluation-ended snackbar until the process
   * restarts.
   */
  private static boolean DISMISSED_EVAL_ENDED_SNACKBAR = false;

  /**
   * Bundle key for one record id in dialog arguments; EXTRA_DELETION_IDS below holds a long array
   * of ids for multi-delete.
   */
  public static final String EXTRA_SNAPPCORDING_ID = "snappcording_id";
  public static final String EXTRA_DELETION_IDS = "deletion_ids";

  /**
   * Milliseconds a swiped row stays in its undo state before the dismiss callback deletes it from
   * the database.
   */
  public static final int UNDO_TIMEOUT = 3500;

  private DynamicListView2 mSnappcordingList;
  /**
   * Set in onCreateActionMode and cleared in onDestroyActionMode; onClick reads it to decide how
   * overflow and preview taps behave.
   */
  private ActionMode mActionMode;
  private View mCreateNewView;

  private ScDbHandler      mDbHandler;
  private ScCursorAdapter mListAdapter;

  private Toolbar mToolbar;

  static {
    // Runs once when the class is loaded, logging the device identity.
    Log.i(TAG, "Manufacturer: "  + Build.MANUFACTURER);
    Log.i(TAG, "Device: " + Build.DEVICE);
    Log.i(TAG, "Model: " + Build.MODEL);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate() started");

    super.onCreate(savedInstanceState);

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

    // Start service
    Snappcorder.MANUAL_EXTRACTED = sharedPref.getBoolean(Snappcorder.KEY_MANUAL_EXTRACTED, false);
    // The preference value is copied into the static flag on each creation, and the extraction
    // service is started every time the flag reads false.
    if (!Snappcorder.MANUAL_EXTRACTED) {
      Intent extractManual = new Intent(getApplicationContext(), ManualExtractionService.class);
      startService(extractManual);
    }

    setTitle(R.string.title_activity_snappcording_list);
    // The layout must be set before the findViewById calls below, which would otherwise return
    // null.
    setContentView(R.layout.activity_snappcording_list);

    mToolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);

    mDbHandler = ScDbHandler.getInstance(getApplicationContext());

    mSnappcordingList = (DynamicListView2) findViewById(R.id.snappcording_list);
    // The adapter is built here with no cursor; rows only appear once onStart supplies one.
    setupList();

    // Setup eval ended warning
    mCreateNewView = findViewById(R.id.create_new_view);

    DateTime now = DateTime.now();
    // Evaluation counts as active only strictly between the two instants; for example, if now
    // equals EVAL_END, isBefore is false, so evalEnded becomes true.
    boolean evalEnded = !(now.isBefore(Snappcorder.EVAL_END)
            && now.isAfter(Snappcorder.EVAL_START));

    if (!evalEnded) {
      mCreateNewView.setOnClickListener(this);
    }
    else {
      mCreateNewView.setVisibility(View.GONE);
      if (!DISMISSED_EVAL_ENDED_SNACKBAR) {
        // An indefinite snackbar that cannot be swiped away stays up until its action is tapped,
        // which sets the static flag.
        Snackbar snackbar = Snackbar.with(this)
                .backgroundDrawable(R.color.translucent_toolbar)
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .swipeToDismiss(false)
                .text(R.string.eval_ended)
                .actionLabel(R.string.text_okay)
                .actionListener(new ActionClickListener() {
                  @Override
                  public void onActionClicked(Snackbar snackbar) {
                    DISMISSED_EVAL_ENDED_SNACKBAR = true;
                  }
                });
        SnackbarManager.show(snackbar);
      }
    }

    Log.d(TAG, "onCreate() ended");
  }

  private void setupList() {
    // No cursor and no flags at first; the activity is passed in, and onClick below handles the
    // row-level sc_overflow and sc_preview ids.
    mListAdapter = new ScCursorAdapter(getApplicationContext(), null, 0, this);
    // When the adapter's filter runs, this query on the search text produces the cursor that
    // CursorAdapter then swaps in as the list contents.
    mListAdapter.setFilterQueryProvider(new FilterQueryProvider() {
      @Override
      public Cursor runQuery(CharSequence charSequence) {
        return mDbHandler.searchSnappcordings(charSequence);
      }
    });

    mSnappcordingList.setOnItemClickListener(this);

    mSnappcordingList.setRecyclerListener(this);
    // Modal multiple choice means a long press starts a contextual action mode whose callbacks are
    // the methods of this activity.
    mSnappcordingList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    mSnappcordingList.setMultiChoiceModeListener(this);

    // Runs after the undo timeout expires for swiped rows. Positions are read from the adapter's
    // current cursor before the reload at the end, so they must still point at the swiped rows.
    OnDismissCallback dismissCallback = new OnDismissCallback() {
      @Override
      public void onDismiss(@NonNull final ViewGroup listView, @NonNull int[] reverseSortedPositions) {
        Log.d(TAG, "Dismissing deletions...");
        try {
          // With several positions, for example [5, 2], each record is deleted and a single toast
          // built from "%s%d %ss" shows the deleted prefix followed by "2 Snappcordings".
          if (reverseSortedPositions.length > 1) {
            for (int position : reverseSortedPositions) {
              Snappcording sc = ScDbHandler.snappcordingFromCursor(
                      SnappcordingListActivity.this
                      , (Cursor)mListAdapter.getItem(position));
              if (sc != null) {
                sc.delete();
              }
            }
            Toast.makeText(SnappcordingListActivity.this
                    , String.format("%s%d %ss"
                            , getString(R.string.toast_format_deleted)
                            , reverseSortedPositions.length
                            , Snappcording.class.getSimpleName())
                    , Toast.LENGTH_SHORT).show();
          }
          else {
            Snappcording sc = ScDbHandler.snappcordingFromCursor(SnappcordingListActivity.this
                    , (Cursor)mListAdapter.getItem(reverseSortedPositions[0]));
            if (sc != null)
              sc.delete();
            Toast.makeText(SnappcordingListActivity.this
                    , getString(R.string.toast_format_deleted) + sc.getTitle()
                    , Toast.LENGTH_SHORT).show();
          }
        } catch (Exception ex) {
          // Any failure during deletion is logged, reported to the crash-reporting library and
          // shown as a generic toast; the reload below still runs.
          Log.e(TAG, ex.getMessage());
          Mint.logException(ex);

          Toast.makeText(SnappcordingListActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
        }

        // The fresh cursor from the database removes deleted rows from the list; CursorAdapter
        // closes the previous cursor.
        mListAdapter.changeCursor(mDbHandler.fetchSnappcordings());
      }
    };
    // The list talks to the undo adapter, which wraps the cursor adapter and calls dismissCallback
    // when a removal becomes final.
    TimedUndoAdapter undoAdapter = new TimedUndoAdapter(mListAdapter, this, dismissCallback);

    undoAdapter.setTimeoutMs(UNDO_TIMEOUT);
    // The undo adapter needs the list reference before it is installed as the list's adapter.
    undoAdapter.setAbsListView(mSnappcordingList);

    mSnappcordingList.setAdapter(undoAdapter);
    // Swipe with undo is on by default; onCreateActionMode turns it off and onDestroyActionMode
    // turns it back on.
    mSnappcordingList.enableSimpleSwipeUndo();
  }

  /**
   * Looks up the platform's status bar height dimension by name; getIdentifier returns 0 when no
   * such resource exists, so the result then stays 0.
   */
  public int getStatusBarHeight()  {
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0)
      result = getResources().getDimensionPixelSize(resourceId);

    return result;
  }

  @Override
  public void onClick(View view) {
    Log.d(TAG, "onClick()");

    // The create view starts recording straight away; an overflow tap opens the popup only outside
    // action mode.
    if (view.getId() == R.id.create_new_view) {
      Log.d(TAG, "[BUTTON] Create new");

      Intent recordingActivity = new Intent(getApplicationContext(), RecordingActivity.class);
      recordingActivity.putExtra(RecordingActivity.EXTRA_START_RECORDING, true);
      startActivity(recordingActivity);
    }
    else if (view.getId() == R.id.sc_overflow) {
      Log.d(TAG, "[OVERFLOW MENU]");

      // Overflow button was pressed
      if (mActionMode == null) {
        // No action mode, overflow is showing
        openOverflowMenu(view);
      }
    }

    // A separate check outside the else-if chain; here the view tag is the row id as a Long, while
    // the overflow view's tag is a Snappcording.
    if (view.getId() == R.id.sc_preview) {
      Log.d(TAG, "[BUTTON] Preview");

      // Prevent opening playback activity if multi select was started
      if (mActionMode != null) {
        // Finishing the mode clears the selection before playback opens.
        mActionMode.finish();
      }

      Long id = (Long) view.getTag();

      Intent playbackActivity = new Intent(getApplicationContext(), PlaybackActivity.class);
      playbackActivity.putExtra(PlaybackActivity.EXTRA_SNAPPCORDING_ID, id.longValue());
      playbackActivity.putExtra(PlaybackActivity.EXTRA_START_PLAYING, true);
      startActivity(playbackActivity);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    Log.d(TAG, "Snappcording clicked: " + id);

    Log.d(TAG, "Starting PlaybackActivity");

    // Unlike the preview button, a row tap opens playback without the start-playing extra.
    Intent playback = new Intent(getApplicationContext(), PlaybackActivity.class);
        // Row id from the adapter.
        playback.putExtra(PlaybackActivity.EXTRA_SNAPPCORDING_ID, id);
    startActivity(playback);
  }

  @Override
  public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    // The count already reflects this change; the title is the bare number, while
    // onCreateActionMode adds the selected suffix.
    final int checkedCount = mSnappcordingList.getCheckedItemCount();

    Log.d(TAG, String.format("%d : %s", id, checked ? "checked" : "un-checked"));
    Log.d(TAG, "Checked: " + checkedCount);

    // Set the CAB title according to total checked items
    mode.setTitle(String.valueOf(checkedCount));
  }

  @Override
  public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
    Log.d(TAG, "onCreateActionMode()");

    // Inflate a menu resource providing context menu items
    mActionMode = mode;
    // The contextual bar is shown instead of the toolbar, and swiping is disabled so it does not
    // fight with row selection.
    mode.getMenuInflater().inflate(R.menu.menu_activity_sc_list_multi_select, menu);

    mToolbar.setVisibility(View.INVISIBLE);
    mode.setTitle(mSnappcordingList.getCheckedItemCount() + getString(R.string.title_format_selected));
    mSnappcordingList.disableSwipeToDismiss();

    return true;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    Log.d(TAG, "onPrepareActionMode()");

    // Returning false tells the framework the menu was not changed.
    return false;
  }

  @Override
  public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
    Log.d(TAG, "onActionItemClicked()");

    switch (item.getItemId()) {
      case R.id.action_sc_delete:
        Log.d(TAG, "[ACTION ITEM] Delete");

        // The dialog stores ids rather than positions, so confirmation acts on the chosen records
        // even if the cursor is reloaded in the meantime.
        long[] checkedItems = mSnappcordingList.getCheckedItemIds();

        ConfirmDialog dialog = new ConfirmDialog();

        String message;
        // With one id, the message uses the record's title, and no dialog appears if the lookup
        // returns null; otherwise it uses the count, for example 3.
        if (checkedItems.length == 1) {
          Snappcording sc = mDbHandler.getSnappcording(checkedItems[0]);
          if (sc == null) return false;

          message = String.format(getString(R.string.format_msg_dialog_delete_singlular), sc.getTitle());
        }
        else {
          message = String.format(getString(R.string.format_msg_dialog_delete), checkedItems.length);
        }

        Bundle args = new Bundle();
        // The multi-delete action is used even for a single id; onConfirmResult sends a
        // one-element array through deleteSnappcording.
        args.putInt(DialogConstants.EXTRA_DIALOG_ACTION, DialogConstants.DIALOG_ACTION_SC_MULTI_DELETE);
        args.putLongArray(EXTRA_DELETION_IDS, checkedItems);

        dialog.setMessage(message);
        dialog.setPositiveText(getString(R.string.action_sc_delete));
        dialog.setNegativeText(getString(R.string.text_cancel));
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), TAG);
        break;

      case R.id.action_select_all:
        int count = mListAdapter.getCount();
        // Each setItemChecked call fires onItemCheckedStateChanged, which keeps the title count
        // current.
        for(int i = 0; i < count; i++) {
          mSnappcordingList.setItemChecked(i, true);
        }
        Toast.makeText(this, R.string.toast_select_all, Toast.LENGTH_SHORT).show();
        break;

      case R.id.action_select_inverse:
        SparseBooleanArray checked = mSnappcordingList.getCheckedItemPositions();
        // Flips every row; with four rows and positions 1 and 3 checked, rows 0 and 2 end up
        // checked.
        for(int i = 0; i < mListAdapter.getCount(); i++) {
          mSnappcordingList.setItemChecked(i, !checked.get(i));
        }
        Toast.makeText(this, R.string.toast_select_inverse, Toast.LENGTH_SHORT).show();
        break;

      default:
        break;
    }

    // Every item reports handled, and the mode stays open after the delete dialog is shown.
    return true;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // Here you can make any necessary updates to the activity when
    // the CAB is removed. By default, selected items are deselected/unchecked.
    Log.d(TAG, "onDestroyActionMode()");

    // Clearing the field re-enables the overflow menu in onClick; the toolbar and swipe-with-undo
    // are restored to match.
    mActionMode = null;
    mToolbar.setVisibility(View.VISIBLE);

    mSnappcordingList.enableSimpleSwipeUndo();
  }

  private void openOverflowMenu(View view) {
    // The overflow view's tag carries its row's Snappcording. Rows still waiting in the undo state
    // are dismissed first, so their deletions are committed before this menu acts.
    final Snappcording sc = (Snappcording)view.getTag();
    Log.d(TAG, "openOverflowMenu(): " + sc.getTitle());
    mSnappcordingList.dismissPending();

    // Create the popup menu
    final PopupMenu popup = new PopupMenu(this, view);

    // Set on click listener
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.action_sc_delete:
            Log.d(TAG, "[OVERFLOW MENU] Delete");

            ConfirmDialog dialog = new ConfirmDialog();
            String format = SnappcordingListActivity.this
                    .getString(R.string.format_msg_dialog_delete_singlular);

            dialog.setMessage(String.format(format, sc.getTitle()));
            dialog.setPositiveText(SnappcordingListActivity.this.getString(R.string.action_sc_delete));

            Bundle args = new Bundle();
            // The single-delete action and this record's id let onConfirmResult find the record
            // again once the user confirms.
            args.putInt(DialogConstants.EXTRA_DIALOG_ACTION, DialogConstants.DIALOG_ACTION_SC_DELETE);
            args.putLong(EXTRA_SNAPPCORDING_ID, sc.getId());

            dialog.setArguments(args);
            dialog.show(SnappcordingListActivity.this.getFragmentManager(), TAG);
            break;

          case R.id.action_sc_rename:
            Log.d(TAG, "[OVERFLOW MENU] Rename");

            renameSnappcording(sc);
            break;
        }

        // Returns false for both menu actions.
        return false;
      }
    });

    // Inflate popup
    popup.inflate(R.menu.menu_sc_overflow);
    popup.show();
  }

  /**
   * Only the id goes into the arguments; onFinishTextInputDialog fetches the record again before
   * renaming it.
   */
  private void renameSnappcording(Snappcording sc) {
    // Create dialog fragment for renaming
    TextInputDialog dialog = new TextInputDialog();
    dialog.setInitialText(sc.getTitle());
    dialog.setPositiveText(getString(R.string.action_sc_rename));

    Bundle args = new Bundle();
    args.putLong(EXTRA_SNAPPCORDING_ID, sc.getId());

    dialog.setArguments(args);
    dialog.show(getFragmentManager(), TAG);
  }

  /**
   * A null record skips straight to the reload; the boolean from delete picks the success toast or
   * the error toast.
   */
  private void deleteSnappcording(Snappcording sc) {
    if (sc != null) {
      if (sc.delete())
        Toast.makeText(SnappcordingListActivity.this
                , getString(R.string.toast_format_deleted) + sc.getTitle()
                , Toast.LENGTH_SHORT).show();
      else
        Toast.makeText(SnappcordingListActivity.this
                , R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
    }

    mListAdapter.changeCursor(mDbHandler.fetchSnappcordings());
  }

  @Override
  public void onFinishTextInputDialog(DialogFragment dialog, String inputText) {
    Log.d(TAG, "onFinishTextInputDialog() started");

    // Bundle.getLong returns 0 when the key is missing.
    long snappcordingId =
            dialog.getArguments().getLong(EXTRA_SNAPPCORDING_ID);

    Snappcording sc = mDbHandler.getSnappcording(snappcordingId);
    sc.rename(inputText);

    mListAdapter.changeCursor(mDbHandler.fetchSnappcordings());

    Log.d(TAG, "onFinishTextInputDialog() ended");
  }

  @Override
  public void onConfirmResult(DialogFragment dialog, int result) {
    // Dialogs without a dialog action argument are ignored.
    int dialogAction = dialog.getArguments().getInt(DialogConstants.EXTRA_DIALOG_ACTION, -1);

    if (dialogAction == -1) {
      return;
    }

    // Delete or ok button was pressed
    if (result != ConfirmDialog.RESULT_POSITIVE) {
      return;
    }

    switch (dialogAction) {
      case DialogConstants.DIALOG_ACTION_SC_DELETE:
        // -1 is the default that signals a missing id, which ends processing here.
        long snappcordingId = dialog.getArguments().getLong(EXTRA_SNAPPCORDING_ID, -1);
        if (snappcordingId == -1)
          break;

        deleteSnappcording(mDbHandler.getSnappcording(snappcordingId));
        break;

      case DialogConstants.DIALOG_ACTION_SC_MULTI_DELETE:
        long[] snappcordingIds = dialog.getArguments().getLongArray(EXTRA_DELETION_IDS);

        // A single id goes through deleteSnappcording to get the title toast; with more ids,
        // missing records are skipped, but the toast counts every requested id.
        if (snappcordingIds.length == 1) {
          deleteSnappcording(mDbHandler.getSnappcording(snappcordingIds[0]));
        }
        else {
          for (long id : snappcordingIds) {
            Snappcording sc = mDbHandler.getSnappcording(id);
            if (sc != null)
              sc.delete();
          }
          Toast.makeText(this
                  ,String.format(
                          "%s%d %ss", getString(R.string.toast_format_deleted)
                          , snappcordingIds.length, Snappcording.class.getSimpleName())
                  , Toast.LENGTH_SHORT).show();
        }
        mListAdapter.changeCursor(mDbHandler.fetchSnappcordings());

        break;

      // Unknown action codes return without reloading the list.
      default:
        return;
    }
  }

  @Override
  public void onMovedToScrapHeap(View view) {
    Log.d(TAG, "onMovedToScrapHeap() started");

    Log.d(TAG, "onMovedToScrapHeap() ended");
  }

  @Override
  protected void onPause() {
    Log.d(TAG, "onPause() started");
    // Commits pending swipe deletions while the activity is still in front, instead of leaving
    // rows in the undo state.
    mSnappcordingList.dismissPending();
    super.onPause();
    Log.d(TAG, "onPause() ended");
  }

  @Override
  protected void onStop() {
    Log.d(TAG, "onStop() started");
    super.onStop();
    Log.d(TAG, "onStop() ended");
  }

  @Override
  protected void onDestroy() {
    Log.d(TAG, "onDestroy()");
    // Closes the adapter's last cursor.
    mListAdapter.changeCursor(null);
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    Log.d(TAG, "onStart() started");
    super.onStart();
    // A fresh cursor on each start picks up records changed by other screens; changeCursor closes
    // the previous one.
    mListAdapter.changeCursor(mDbHandler.fetchSnappcordings());
    Log.d(TAG, "onStart() ended");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Log.d(TAG, "onCreateOptionsMenu() started");

    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_activity_sc_list, menu);

    // Get search item
    MenuItem search = menu.findItem(R.id.action_search);
    // Allow the search view to expand and collapse
    MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem menuItem) {
        // Both callbacks return true, so the search item can expand and collapse.
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        return true;
      }
    });

    // Setup search view
    if (search.getActionView() instanceof SearchView) {
      SearchView searchView = (SearchView) search.getActionView();
      searchView.setQueryHint(getString(R.string.search_query_hint));
      // Each change to the text runs the adapter filter; returning false on submit leaves submit
      // handling to the SearchView itself.
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String newText) {
          return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
          SnappcordingListActivity.this.mListAdapter.getFilter().filter(newText);
          return true;
        }
      });
    }

    Log.d(TAG, "onCreateOptionsMenu() ended");
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();

    Log.d(TAG, "onOptionsItemSelected() started");

    switch (id) {
      case R.id.action_snappcording_create:
        // Reuses the create-view click path, which starts recording with auto-start.
        onClick(mCreateNewView);
        break;

      case R.id.action_settings:
        Log.d(TAG, "[MENU ITEM] Settings");

        startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        break;

      case R.id.action_help:
        try {
          // Opens the help page in a browser; when no activity can handle the intent, a toast is
          // shown instead.
          startActivity(new Intent(Intent.ACTION_VIEW
                  , Uri.parse("http://product-site.example")));
        } catch (ActivityNotFoundException ex) {
          Log.d(TAG, ex.getMessage());
          Toast.makeText(this, R.string.toast_no_browsers, Toast.LENGTH_SHORT).show();
        }
        break;

      case R.id.action_about:
        startActivity(new Intent(getApplicationContext(), AboutActivity.class));
        break;

      case R.id.action_feedback:
        startActivity(new Intent(getApplicationContext(), FeedbackActivity.class));
        break;

      default:
        break;
    }

    Log.d(TAG, "onOptionsItemSelected() ended");
    // Returns false even for items handled above.
    return false;
  }
}

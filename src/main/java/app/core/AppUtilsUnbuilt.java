/*
 * Holds helpers for the rows of an event's reminder editor, plus a JSON value reader, a
 * task-completion callback and a shutdown-hook helper. The reminder helpers work on parallel
 * lists: one list of minute values with one of their labels, one of method values with one of
 * their labels, and the list of row views that addReminderRow inflates and
 * collectSpinnerSelections reads back. addReminderOption and retainValuesFromCsv must change both
 * lists of a pair together, so that a spinner position picks the same entry in each.
 * updateAddButtonVisibility follows the row count against the same limit that addReminderRow
 * enforces.
 */
package app.core;

import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Members moved verbatim out of AppUtils, which keeps the rest. Nothing in the program calls them,
 * and they need classes that this build does not hold: the task owner HostActivity (with
 * handleTaskComplete), renamed Gson stream classes (JsonInput, JsonTree, JsonAdapters ...), the
 * reminder rows' EventData and MinutesSelectedListener (their only caller, EventEditorView, stays
 * out too) and ExecutorShutdownTask. This file stays out of the build (see out.txt).
 */
final class AppUtilsUnbuilt implements TaskCallback {
    private HostActivity owner;

    AppUtilsUnbuilt(final HostActivity owner) {
        super();
        this.owner = owner;
    }

    /**
     * Hands the completed task back to the owner passed to the constructor, through HostActivity's
     * static handler.
     */
    @Override
    public final void onComplete() {
        HostActivity.handleTaskComplete(this.owner);
    }

    public static JsonTree readValue(final JsonInput reader) {
        // Stays true until peek succeeds, so an end of input before any token gives a null tree.
        // An end of input after that means the document was cut off and becomes a syntax error.
        boolean isEmpty = true;
        try {
            reader.peek();
            isEmpty = false;
            return JsonAdapters.TREE_ADAPTER.read(reader);
        }
        catch (EOFException ex) {
            if (!isEmpty) {
                throw new JsonSyntaxError(ex);
            }
            return JsonNullTree.INSTANCE;
        }
        catch (MalformedJsonError ex) {
            throw new JsonSyntaxError(ex);
        }
        catch (IOException ex2) {
            throw new JsonIoError(ex2);
        }
        catch (NumberFormatException ex3) {
            throw new JsonSyntaxError(ex3);
        }
    }

    public static ArrayList<EventData.Reminder> collectSpinnerSelections(final ArrayList<ViewGroup> list, final ArrayList<Integer> list2, final ArrayList<Integer> list3) {
        final int size = list.size();
        final ArrayList<EventData.Reminder> list4 = new ArrayList<EventData.Reminder>(size);
        // Each row's first spinner position indexes list2 and its second spinner's position
        // indexes list3. The two values become the Reminder, in row order.
        for (int i = 0; i < size; ++i) {
            final ViewGroup viewGroup = list.get(i);
            final Spinner spinner = (Spinner)viewGroup.findViewById(2131296788);
            final Spinner spinner2 = (Spinner)viewGroup.findViewById(2131296787);
            list4.add(new EventData.Reminder(list2.get(spinner.getSelectedItemPosition()), list3.get(spinner2.getSelectedItemPosition())));
        }
        return list4;
    }

    public static void addReminderOption(final ParentActivity parentActivity, final ArrayList list, final ArrayList list2, final int minutes) {
        // A value already offered is not added again, so the lists keep no duplicates.
        if (list.indexOf(minutes) != -1) {
            return;
        }
        final Resources resources = parentActivity.getResources();
        int quantity;
        int pluralsId;
        // Picks the largest unit that divides evenly. 90 stays 90 minutes, 120 becomes 2 hours,
        // 2880 becomes 2 days, and 0 falls to the last branch as 0 days.
        if (minutes % 60 != 0) {
            quantity = minutes;
            pluralsId = 2131623939;
        }
        else if (minutes % 1440 != 0) {
            quantity = minutes / 60;
            pluralsId = 2131623937;
        }
        else {
            quantity = minutes / 1440;
            pluralsId = 2131623936;
        }
        final String format = String.format(resources.getQuantityString(pluralsId, quantity), quantity);
        final int size = list.size();
        // Inserts before the first larger value, which keeps an ascending list ascending. A value
        // larger than all of them is appended at the end.
        for (int i = 0; i < size; ++i) {
            if (minutes < (Integer)list.get(i)) {
                list.add(i, minutes);
                list2.add(i, format);
                return;
            }
        }
        list.add(minutes);
        list2.add(size, format);
    }

    public static void retainValuesFromCsv(final ArrayList<Integer> list, final ArrayList<String> list2, final String csv) {
        final String[] split = csv.split(",");
        final int[] array = new int[split.length];
        // If any entry fails to parse, the method returns before removing anything. An empty csv
        // splits into one empty entry and so leaves both lists unchanged.
        for (int i = 0; i < array.length; ++i) {
            try {
                array[i] = Integer.parseInt(split[i], 10);
            }
            catch (NumberFormatException ex) {
                return;
            }
        }
        // Walks backwards so that removing index i does not shift the entries still to be checked.
        // Each value missing from the csv is removed from both lists at the same index.
        for (int i = list.size() - 1; i >= 0; --i) {
            final int intValue = list.get(i);
            int j;
            for (j = array.length - 1; j >= 0 && intValue != array[j]; --j) {}
            if (j < 0) {
                list.remove(i);
                list2.remove(i);
            }
        }
    }

    private static void setupSpinner(final ParentActivity parentActivity, final Spinner spinner, final ArrayList list) {
        spinner.setPrompt(parentActivity.getResources().getString(2131755956));
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(parentActivity, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(2131427487);
        spinner.setAdapter(adapter);
    }

    public static boolean addReminderRow(final ParentActivity parentActivity, final ScrollView scrollView, final View.OnClickListener onClickListener, final ArrayList list, final ArrayList list2, final ArrayList list3, final ArrayList list4, final ArrayList list5, final EventData.Reminder reminder, final int maxReminders, final AdapterView.OnItemSelectedListener spinnerSelectedListener) {
        // At the limit, no row is added and false is returned. The caller's row list is then
        // unchanged.
        if (list.size() >= maxReminders) {
            return false;
        }
        final LayoutInflater layoutInflater = parentActivity.getLayoutInflater();
        final ViewGroup viewGroup = (ViewGroup)scrollView.findViewById(2131296786);
        final ViewGroup viewGroup2 = (ViewGroup)layoutInflater.inflate(2131427412, null);
        viewGroup.addView(viewGroup2);
        final ImageButton imageButton = (ImageButton)viewGroup2.findViewById(2131296789);
        imageButton.setOnClickListener(onClickListener);
        final Spinner spinner = (Spinner)viewGroup2.findViewById(2131296788);
        setupSpinner(parentActivity, spinner, list3);
        final int minutes = reminder.minutes;
        int indexOf;
        // If the reminder's minutes are not offered, the selection falls back to the entry whose
        // value is -1, and then to the first entry.
        if ((indexOf = list2.indexOf(minutes)) == -1) {
            indexOf = list2.indexOf(-1);
        }
        if (indexOf == -1) {
            Log.e("EventViewUtils", "Cannot find minutes (" + minutes + ") in list");
            indexOf = 0;
        }
        spinner.setSelection(indexOf);
        // The starting position is stored in the tag only when a selection listener is supplied.
        if (spinnerSelectedListener != null) {
            spinner.setTag(indexOf);
        }
        spinner.setOnItemSelectedListener(new MinutesSelectedListener(list2, spinnerSelectedListener));
        final Spinner spinner2 = (Spinner)viewGroup2.findViewById(2131296787);
        setupSpinner(parentActivity, spinner2, list5);
        int indexOf2;
        // An unknown method selects the first method entry.
        if ((indexOf2 = list4.indexOf(reminder.method)) == -1) {
            indexOf2 = 0;
        }
        spinner2.setSelection(indexOf2);
        if (spinnerSelectedListener != null) {
            spinner2.setTag(indexOf2);
            spinner2.setOnItemSelectedListener(spinnerSelectedListener);
        }
        list.add(viewGroup2);
        return true;
    }

    public static void updateAddButtonVisibility(final View view, final ArrayList<ViewGroup> list, final int maxReminders) {
        final View viewById = view.findViewById(2131296784);
        if (viewById == null) {
            return;
        }
        // At or past the limit the add button is disabled and set to GONE. Below the limit it is
        // enabled and set to VISIBLE. A view without the button is left alone.
        if (list.size() >= maxReminders) {
            viewById.setEnabled(false);
            viewById.setVisibility(8);
            return;
        }
        viewById.setEnabled(true);
        viewById.setVisibility(0);
    }

    public static void addShutdownHook(final String serviceName, final ExecutorService executorService, final TimeUnit timeUnit) {
        // The hook thread is named after serviceName and runs an ExecutorShutdownTask with the
        // executor and time unit when the runtime shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(new ExecutorShutdownTask(serviceName, executorService, timeUnit), "Crashlytics Shutdown Hook for " + serviceName));
    }
}

/*
 * Fills one InfoView for its day: the day texts from HebrewDateFormatter, the molad block with its
 * five date rows and day picker, the one-time molad tooltip anchor, and the daily learning entries
 * enabled in preferences. InfoView.refresh runs it directly or posts it, passing the same view as
 * both fields, and each run ends by marking that view selected. The ToggleClickListener and
 * DaySelectionListener it installs keep a reference to it so they can reach infoView later.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

final class InfoViewUpdater implements Runnable {
    /**
     * Reached by ToggleClickListener and DaySelectionListener after the run has finished.
     */
    final InfoFragment.InfoView infoView;
    /**
     * Target of most text lookups; refresh passes the same view as infoView.
     */
    private InfoFragment.InfoView pageView;

    InfoViewUpdater(InfoFragment.InfoView infoView, InfoFragment.InfoView pageView) {
        this.infoView = infoView;
        this.pageView = pageView;
    }

    @Override
    public final void run() {
        // Timing entry keyed by this runnable's hash code, holding the start time in milliseconds
        // and removed at the end of the run.
        String flame = "updateInfoView:" + hashCode();
        TimingTracer.startTimes.get(flame);
        TimingTracer.startTimes.put(flame, System.nanoTime() / 1000000L);
        HebrewDateFormatter dayInfo = new HebrewDateFormatter(infoView.getContext(), infoView.day);
        // The non-short-circuit | runs every setTextOrHide, so each label is set or hidden.
        // hasContent is true if any of them had text; for example, a holiday text alone gives
        // false|false|true|false|false|false|false = true.
        boolean hasContent = InfoFragment.InfoView.setTextOrHide(pageView, R.id.label_eventText, dayInfo.eventText)
                | InfoFragment.InfoView.setTextOrHide(pageView, R.id.label_dateText, dayInfo.header)
                | InfoFragment.InfoView.setTextOrHide(pageView, R.id.label_holidayText, dayInfo.holidayText)
                | InfoFragment.InfoView.setTextOrHide(pageView, R.id.label_dateValueText, dayInfo.dateText)
                | InfoFragment.InfoView.setTextOrHide(pageView, R.id.label_omerText, dayInfo.omerText)
                | InfoFragment.InfoView.setTextOrHide(pageView, R.id.label_parshaText, dayInfo.parashaText)
                | InfoFragment.InfoView.setTextOrHide(pageView, R.id.label_messageText, dayInfo.specialText);
        List moladText = dayInfo.timeParts;
        // With no molad parts for this day, all three molad blocks are hidden and the toggle is
        // disabled through hasMoladData.
        if (moladText == null) {
            this.infoView.hasMoladData = false;
            this.infoView.findViewById(R.id.molad_upper_en).setVisibility(View.GONE);
            this.infoView.findViewById(R.id.molad_upper_he).setVisibility(View.GONE);
            this.infoView.findViewById(R.id.molad_lower).setVisibility(View.GONE);
        } else {
            // Molad data alone is enough to show the header.
            this.infoView.hasMoladData = true;
            hasContent = true;
            View moladContainer;
            // Only one of the two upper molad blocks is shown, picked by text direction.
            if (HebDateApplication.isRightToLeft()) {
                this.pageView.findViewById(R.id.molad_upper_en).setVisibility(View.GONE);
                moladContainer = this.pageView.findViewById(R.id.molad_upper_he);
                moladContainer.setVisibility(View.VISIBLE);
            } else {
                this.pageView.findViewById(R.id.molad_upper_he).setVisibility(View.GONE);
                moladContainer = this.pageView.findViewById(R.id.molad_upper_en);
                moladContainer.setVisibility(View.VISIBLE);
            }
            // In timeParts, index 4 is the label, 0 and 1 fill the two molad lines, 2 goes to
            // R.id.kidush and 3 to R.id.early_levana; each line hides itself when empty.
            InfoFragment.InfoView.setTextOrHide(moladContainer, R.id.molad_label, (String) moladText.get(4));
            InfoFragment.InfoView.setTextOrHide(moladContainer, R.id.molad_1, (String) moladText.get(0));
            InfoFragment.InfoView.setTextOrHide(moladContainer, R.id.molad_2, (String) moladText.get(1));
            InfoFragment.InfoView.setTextOrHide(moladContainer, R.id.kidush, (String) moladText.get(2));
            InfoFragment.InfoView.setTextOrHide(moladContainer, R.id.early_levana, (String) moladText.get(3));
            // Tapping the upper block toggles the lower date rows; the key listener lets the
            // key-18 focus toggle in InfoView work from this block.
            moladContainer.setOnClickListener(new ToggleClickListener(this));
            moladContainer.setOnKeyListener(this.infoView);
            // extraParts must hold five Calendars, rows 1 to 5 in order; fewer would throw
            // IndexOutOfBoundsException on the gets below.
            ArrayList extraParts = dayInfo.extraParts;
            View moladTapTarget = this.infoView.findViewById(R.id.molad_lower);
            TextView moladTitle = (TextView) moladTapTarget.findViewById(R.id.en_label);
            // Flag 8 is Paint.UNDERLINE_TEXT_FLAG, OR-ed in so that the other paint flags stay.
            moladTitle.setPaintFlags(moladTitle.getPaintFlags() | 8);
            // The first binding uses zone choice 0, the device default; selecting a picker tab
            // rebinds the rows with that tab's index.
            this.infoView.bindDateView(moladTapTarget, R.id.on_molad_1, 0, (Calendar) extraParts.get(0), "Molad");
            this.infoView.bindDateView(moladTapTarget, R.id.on_molad_2, 0, (Calendar) extraParts.get(1), "3 Days");
            this.infoView.bindDateView(moladTapTarget, R.id.on_molad_3, 0, (Calendar) extraParts.get(2), "7 Days");
            this.infoView.bindDateView(moladTapTarget, R.id.on_molad_4, 0, (Calendar) extraParts.get(3), "End Rema");
            this.infoView.bindDateView(moladTapTarget, R.id.on_molad_5, 0, (Calendar) extraParts.get(4), "End Mechaber");
            TabLayout calDayPicker = (TabLayout) this.infoView.findViewById(R.id.calDayPicker);
            // The last run's listener is kept as a tag on the picker and removed first, so
            // repeated runs leave only one listener, bound to the current dates.
            Object previousListener = calDayPicker.getTag(R.id.calDayPicker);
            if (previousListener instanceof DaySelectionListener) {
                calDayPicker.removeOnTabSelectedListener((DaySelectionListener) previousListener);
            }
            DaySelectionListener selectionListener =
                    new DaySelectionListener(this, moladTapTarget, extraParts);
            // The picker adds a listener only when it does not hold it already.
            calDayPicker.addOnTabSelectedListener(selectionListener);
            calDayPicker.setTag(R.id.calDayPicker, selectionListener);
            // the molad tooltip is shown only once
            Context context = this.infoView.getContext();
            // The flag is written before the tooltip appears, so it counts as shown even if the
            // page is never selected. With a null context the preference can be neither read nor
            // written, and the anchor is set on every run.
            if (context == null || !context.getSharedPreferences("ViewTooltipPrefs", 0).getBoolean("MOLAD_KIDUSH_LEVANA_TOOLTIP", false)) {
                Context context2 = this.infoView.getContext();
                if (context2 != null) {
                    context2.getSharedPreferences("ViewTooltipPrefs", 0).edit().putBoolean("MOLAD_KIDUSH_LEVANA_TOOLTIP", true).apply();
                }
                // onSelectionChanged(true) reads this anchor to build the tooltip.
                this.infoView.tooltipAnchor = moladContainer;
            }
        }
        // The header shows only if some day text or molad data was found; learning entries do not
        // count toward it.
        View headerView = this.infoView.findViewById(R.id.info_header);
        if (headerView != null) {
            headerView.setVisibility(hasContent ? 0 : 8);
        }
        TimingTracer.startTimes.get(flame);
        // Each learning source defaults to shown, except that the likutei_halochos key falls back
        // to the maharan value when unset.
        SharedPreferences prefs = Prefs.sharedPrefs(this.infoView.getContext());
        boolean showDafYomi = prefs.getBoolean("preferences_learning_show_dafyomi", true);
        boolean showYerushalmi = prefs.getBoolean("preferences_learning_show_yerushalmi", true);
        boolean showAmudYomi = prefs.getBoolean("preferences_learning_show_amudyomi", true);
        boolean showNachYomi = prefs.getBoolean("preferences_learning_show_nachyomi", true);
        boolean showMishna = prefs.getBoolean("preferences_learning_show_mishna", true);
        boolean showMishnaPerek = prefs.getBoolean("preferences_learning_show_mishna_perek", true);
        boolean showHalacha = prefs.getBoolean("preferences_learning_show_halacha", true);
        boolean showChafetz = prefs.getBoolean("preferences_learning_show_chafetzchaim", true);
        boolean showRambam1 = prefs.getBoolean("preferences_learning_show_rambam_one", true);
        boolean showRambam3 = prefs.getBoolean("preferences_learning_show_rambam_three", true);
        boolean showTanya = prefs.getBoolean("preferences_learning_show_tanya", true);
        boolean showMaharan = prefs.getBoolean("preferences_learning_show_maharan", true);
        boolean showLikuteiHalochos = prefs.getBoolean("preferences_learning_show_likutei_halochos", showMaharan);
        boolean showDirshuHalacha = prefs.getBoolean("preferences_learning_show_dirshu_halacha", true);
        boolean showDirshuMussar = prefs.getBoolean("preferences_learning_show_dirshu_mussar", true);
        LinearLayout learningContainer = (LinearLayout) this.infoView.findViewById(R.id.learning_container);
        // When flag bit two is set, each source picks its flipped label variant and its value's
        // characters are reversed in the shared builder.
        boolean flipAnchors = HebDateApplication.isFlagBitTwo();
        StringBuilder builder = new StringBuilder();
        String label;
        if (showDafYomi) {
            // The builder is shared, so every block clears it first; an empty value reaches
            // showLearningEntry as "" and hides that entry.
            builder.setLength(0);
            HebrewMonthCycleDecoder.MonthCycleResult result = HebrewMonthCycleDecoder.decode(this.infoView.day);
            label = HebrewMonthCycleDecoder.label(flipAnchors);
            if (result.text.length() > 0) {
                builder.append(result.text);
            }
            // Reads the same flag as flipAnchors.
            if (HebDateApplication.isFlagBitTwo()) {
                builder.reverse();
            }
            this.infoView.showLearningEntry(learningContainer, label, builder.toString());
        }
        if (showYerushalmi) {
            builder.setLength(0);
            HalfMonthCycleDecoder.HalfMonthCycleResult result = HalfMonthCycleDecoder.decode(this.infoView.day);
            label = HalfMonthCycleDecoder.label(flipAnchors);
            if (result.text.length() > 0) {
                builder.append(result.text);
            }
            if (flipAnchors) {
                builder.reverse();
            }
            this.infoView.showLearningEntry(learningContainer, label, builder.toString());
        }
        if (showAmudYomi) {
            builder.setLength(0);
            builder.append(DafYomi.getDafYomi(this.infoView.day));
            label = DafYomi.getUnitName(flipAnchors);
            if (flipAnchors) {
                builder.reverse();
            }
            this.infoView.showLearningEntry(learningContainer, label, builder.toString());
        }
        if (showNachYomi) {
            builder.setLength(0);
            builder.append(BibleBookIndex.formatBibleReference(this.infoView.day));
            label = BibleBookIndex.getNachYomiLabel(flipAnchors);
            if (flipAnchors) {
                builder.reverse();
            }
            this.infoView.showLearningEntry(learningContainer, label, builder.toString());
        }
        if (showMishna) {
            builder.setLength(0);
            builder.append(TractateIndex.formatDafLocation(this.infoView.day));
            label = TractateIndex.getMishnaYomiLabel(flipAnchors);
            if (flipAnchors) {
                builder.reverse();
            }
            this.infoView.showLearningEntry(learningContainer, label, builder.toString());
        }
        if (showMishnaPerek) {
            builder.setLength(0);
            builder.append(TractateIndex.formatMishnaChapter(this.infoView.day));
            label = TractateIndex.getDafYomiLabel(flipAnchors);
            if (flipAnchors) {
                builder.reverse();
            }
            this.infoView.showLearningEntry(learningContainer, label, builder.toString());
        }
        if (showHalacha) {
            builder.setLength(0);
            builder.append(ChapterLabel.formatDayLabel(this.infoView.day));
            label = ChapterLabel.getTitle(flipAnchors);
            if (flipAnchors) {
                builder.reverse();
            }
            this.infoView.showLearningEntry(learningContainer, label, builder.toString());
        }
        if (showRambam1) {
            builder.setLength(0);
            builder.append(MishnehTorahIndex.formatLearning(this.infoView.day, false));
            label = MishnehTorahIndex.formatSeparator(false, flipAnchors);
            if (flipAnchors) {
                builder.reverse();
            }
            this.infoView.showLearningEntry(learningContainer, label, builder.toString());
        }
        if (showRambam3) {
            builder.setLength(0);
            builder.append(MishnehTorahIndex.formatLearning(this.infoView.day, true));
            label = MishnehTorahIndex.formatSeparator(true, flipAnchors);
            if (flipAnchors) {
                builder.reverse();
            }
            this.infoView.showLearningEntry(learningContainer, label, builder.toString());
        }
        if (showTanya) {
            builder.setLength(0);
            builder.append(MessageTable.getMessage(this.infoView.day));
            label = MessageTable.pickWord(flipAnchors);
            if (flipAnchors) {
                builder.reverse();
            }
            this.infoView.showLearningEntry(learningContainer, label, builder.toString());
        }
        if (showMaharan) {
            builder.setLength(0);
            builder.append(SnackbarCallback.dailyPageLabel(this.infoView.day));
            // This source uses a fixed title chosen by flipAnchors instead of a label method.
            String title;
            if (flipAnchors) {
                title = "\u05df\"\u05e8\u05d4\u05d5\u05de \u05d9\u05d8\u05d5\u05e7\u05d9\u05dc";
            } else {
                title = "\u05dc\u05d9\u05e7\u05d5\u05d8\u05d9  \u05de\u05d5\u05d4\u05e8\"\u05df";
            }
            if (flipAnchors) {
                builder.reverse();
            }
            this.infoView.showLearningEntry(learningContainer, title, builder.toString());
        }
        if (showLikuteiHalochos) {
            builder.setLength(0);
            builder.append(ShulchanAruchCycle.formatSectionLabel(this.infoView.day));
            label = ShulchanAruchCycle.getTitle(flipAnchors);
            if (flipAnchors) {
                builder.reverse();
            }
            this.infoView.showLearningEntry(learningContainer, label, builder.toString());
        }
        if (showChafetz) {
            builder.setLength(0);
            builder.append(HebrewDateFormatter2.formatDate(this.infoView.day));
            label = HebrewDateFormatter2.label(flipAnchors);
            if (flipAnchors) {
                builder.reverse();
            }
            this.infoView.showLearningEntry(learningContainer, label, builder.toString());
        }
        if (showDirshuHalacha) {
            builder.setLength(0);
            String dirshuHalachaLibraryEntry = StringTable.lookup(this.infoView.day, 0);
            label = StringTable.pickLabel(0, flipAnchors);
            // The emptiness check keeps a null entry from being appended as the text "null"; an
            // empty builder then hides the entry.
            if (!TextUtils.isEmpty(dirshuHalachaLibraryEntry)) {
                builder.append(dirshuHalachaLibraryEntry);
                if (flipAnchors) {
                    builder.reverse();
                }
            }
            this.infoView.showLearningEntry(learningContainer, label, builder.toString());
        }
        if (showDirshuMussar) {
            builder.setLength(0);
            String dirshuMussarLibraryEntry = StringTable.lookup(this.infoView.day, 1);
            label = StringTable.pickLabel(1, flipAnchors);
            if (!TextUtils.isEmpty(dirshuMussarLibraryEntry)) {
                builder.append(dirshuMussarLibraryEntry);
                if (flipAnchors) {
                    builder.reverse();
                }
            }
            this.infoView.showLearningEntry(learningContainer, label, builder.toString());
        }
        // Once the page is marked selected, later refresh calls fill it at once instead of after
        // 250 ms.
        this.infoView.selected = true;
        if (TimingTracer.startTimes.get(flame) != null) {
            TimingTracer.startTimes.remove(flame);
        }
    }
}

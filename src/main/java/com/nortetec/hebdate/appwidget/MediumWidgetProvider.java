/*
 * Builds the medium date widget. buildViewHelper renders each piece of text into a bitmap and
 * hands it to an eU, which wraps either the RemoteViews from buildView or the view inflated by
 * buildPreview, so the widget and its preview share one drawing path. Day, month and year values
 * from vq sit beside fields formatted from res.t with DateFormat. Below them is a list of daily
 * study lines, filled first by Se and then by the learning keys set to true in wallInfo.D.
 */
package com.nortetec.hebdate.appwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.nortetec.hebdate.R;

import java.io.IOException;
import java.util.ArrayList;

import o.BXs;
import o.BuB;
import o.Gws;
import o.IA;
import o.IL;
import o.In;
import o.Iw;
import o.KIc;
import o.KLB;
import o.ONc;
import o.RVs;
import o.SV;
import o.SX;
import o.Se;
import o.UuB;
import o.Vq;
import o.bXc;
import o.cfB;
import o.eC;
import o.eQ;
import o.eR;
import o.eT;
import o.eU;
import o.ht;
import o.ikc;
import o.yGs;

@SuppressWarnings({"unused", "UnnecessaryLocalVariable"})
abstract
public class MediumWidgetProvider extends eT {

    // Adds "label:  message", with two spaces after the colon, only when message is neither null
    // nor empty, so a schedule with nothing for the day leaves no line; V("תניא", "", lines) adds
    // nothing.
    public static void V(String label, String message, ArrayList<String> lines) {
        if (!TextUtils.isEmpty(message)) {
            lines.add(label + ":  " + message);
        }
    }

    public static void buildViewHelper(eU rv, Context context, eR wallInfo, eC eColor, Size size) {
        // All date values below come from this one call: vq feeds the first text block and every
        // study lookup, and res.t feeds the DateFormat fields.
        eQ res = eT.getCurrentDayInfo(context, wallInfo.m);

        Vq vq  = res.F;

        Resources resources = context.getResources();

        // The same alpha is used for both background colors and again for the study list
        // background.
        int alpha = eT.calcAlpha(wallInfo.P);

        int textColor = wallInfo.H ? Color.WHITE : Color.BLACK;
        int greyTextColor = ht.m(textColor, 128);

        // The background's width is the widget width, but its height is a fixed dimension rather
        // than the widget height; its width later also bounds the study list.
        Bitmap bmpBackground = eT.createBackground(context,
                size.getWidth(),
                resources.getDimensionPixelSize(R.dimen.eg),
                eC.t(eColor.q, alpha), eC.t(eColor.V, alpha),
                false
                );
        rv.F(R.id.vvo, bmpBackground);

        final int BIG_SIZE = context.getResources().getDimensionPixelSize(R.dimen.ej);
        final int MONTH_SIZE = context.getResources().getDimensionPixelSize(R.dimen.e6);
        final int DAY_SIZE = context.getResources().getDimensionPixelSize(R.dimen.ed);
        final int YEAR_SIZE = context.getResources().getDimensionPixelSize(R.dimen.ev);
        final float ITEM_SIZE = context.getResources().getDimensionPixelSize(R.dimen.ee) * wallInfo.n;

        Typeface font1 = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-regular.ttf");
        Typeface font2 = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-bold.ttf");
        Typeface font3 = Typeface.createFromAsset(context.getAssets(), "fonts/david-bold.ttf");

        // As in the other widgets, a negative UuB.mf lets bXc.V test font1; otherwise the low bit
        // of the stored value decides the direction.
        boolean isRTL; {
            int flag = UuB.mf;
            int r = flag < 0 ? bXc.V(context, font1) : flag;
            isRTL = (r & 1) == 1;
        }

        final int dps300 = resources.getDimensionPixelSize(R.dimen.ex);
        // Only when the widget is at least twice as wide as dimension ex do both big-number views
        // get equal left and right padding.
        if (size.getWidth() >= dps300 + dps300) {
            final int padding = resources.getDimensionPixelSize(R.dimen.es);
            rv.V(R.id.is, padding, 0, padding, 0);
            rv.V(R.id.ij, padding, 0, padding, 0);
        }

        StringBuilder sb = new StringBuilder();
        // bXc.l gets false for its direction flag, and the characters are reversed here instead
        // when isRTL. The size BIG_SIZE*4/5 uses integer arithmetic, so 37 gives 29.
        sb.append(bXc.l(vq.H(true) + 1, false, false, false));
        if (isRTL)
            sb.reverse();
        String hebDay = sb.toString();
        rv.F(R.id.is, eT.createTextFitBitmap(hebDay, BIG_SIZE * 4 / 5, font3, textColor, true));

        sb.setLength(0);
        SX hebMonth = vq.F;
        // Entry hebMonth.m of hebMonth.l, reversed for right-to-left, is drawn in the grey
        // secondary color.
        sb.append(hebMonth.l[hebMonth.m]);
        if (isRTL)
            sb.reverse();
        Bitmap bmpDayInWeek = eT.createTextBitmap(sb.toString(), font1, DAY_SIZE, greyTextColor);
        rv.F(R.id.zd, bmpDayInWeek);

        String hebMonth_name = vq.F.l(isRTL);
        Bitmap bmpMonth = eT.createTextBitmap(hebMonth_name,
                font2, MONTH_SIZE, textColor);
        rv.F(R.id.ai, bmpMonth);

        // The year value plus one is taken modulo 1000, dropping the thousands, so a sum of 5786
        // becomes 786.
        String hebYear_name = bXc.l((vq.D(true) + 1) % 1000, isRTL, true, UuB.W);
        Bitmap bmpYear = eT.createTextBitmap(hebYear_name,
                font1, YEAR_SIZE, greyTextColor);
        rv.F(R.id.vu3, bmpYear);

        // The four patterns "d", "E", "MMM" and "yyyy" give the day without a leading zero, the
        // short weekday name, the short month name and the four-digit year, in the device locale.
        String day3 = DateFormat.format("d", res.t).toString();
        rv.F(R.id.ij, eT.createTextFitBitmap(day3, BIG_SIZE * 4 / 5, font3, textColor, true));

        String day = DateFormat.format("E", res.t).toString();
        Bitmap newBitmap = eT.createTextBitmap(day, font1, DAY_SIZE, greyTextColor);
        rv.F(R.id.ze, newBitmap);

        String month_name = DateFormat.format("MMM", res.t).toString();
        Bitmap bmpMonth2 = eT.createTextBitmap(month_name, font2, MONTH_SIZE, textColor);
        rv.F(R.id.ac, bmpMonth2);

        String eng_year = DateFormat.format("yyyy", res.t).toString();
        Bitmap bmpYear2 = eT.createTextBitmap(eng_year, font1, YEAR_SIZE, greyTextColor);
        rv.F(R.id.vu7, bmpYear2);

        ArrayList<String> lines = new ArrayList<>();
        final boolean perek_only_dp_mishnayot = UuB.k;
        final boolean doubleDafYomi = UuB.d;
        // Se fills the list first, so its entries always come before the lines added from
        // wallInfo.D below.
        Se dpv = new Se(context, vq, perek_only_dp_mishnayot, doubleDafYomi, true);
        dpv.F(lines, wallInfo.m, 2, true);

        final boolean showYeshivaThought = wallInfo.z;
        // The image is decoded and set only when shown, using one of two drawables chosen by
        // wallInfo.H. The visibility is set either way, on whichever target eU holds.
        if (showYeshivaThought) {
            Bitmap bmpYeshiva = BitmapFactory.decodeResource(resources,
                    wallInfo.H ? 2131231567 : 2131231565);
            rv.F(R.id.vzr, bmpYeshiva);
        }
        final int isYeshiva = showYeshivaThought ? View.VISIBLE : View.GONE;
        // eU holds a RemoteViews in F and a plain View in t; each is checked for null so this
        // works for both the widget and the preview.
        if (rv.F!=null) rv.F.setViewVisibility(R.id.vzr, isYeshiva);
        if (rv.t!=null) rv.t.findViewById(R.id.vzr).setVisibility(isYeshiva);

        BXs map = wallInfo.D;
        if (map != null) {
            // tag is a boxed true, so tag.equals(map.get(key)) holds only for a Boolean true
            // value. A missing key (null) or any other value, such as the string "true", skips
            // that entry without throwing. The checks run in this fixed order, which sets the
            // order of the lines.
            final Object tag = true;

            if (tag.equals(map.get("preferences_learning_show_dafyomi"))) {
                String dp_mesechta = IL.F(vq).B;
                V("בבלי", dp_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_yerushalmi"))) {
                IA pf = new IA(false);
                Gws seferInfo = pf.F(vq);
                String yp_mesechta = seferInfo.t;
                String yp_label = pf.t(false);
                V(yp_label, yp_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_yerushalmi_oz_vhadar"))) {
                IA pf = new IA(true);
                final Gws seferInfo = pf.F(vq);
                final String yp_mesechta = seferInfo.t;
                final String yp_label = pf.t(false);
                V(yp_label, yp_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_yerushalmi_meshulav"))) {
                RVs yp = new RVs(context, 1);
                String yp_mesechta = yp.G(vq);
                String yp_label = "ירושלמי משולב";
                V(yp_label, yp_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_amudyomi"))) {
                // The three amud keys differ only in the argument given to In: 0, 1 and 2.
                In amudYomi = new In(0);
                String amud_label = amudYomi.q(false);
                String amud_mesechta = amudYomi.t(vq);
                V(amud_label, amud_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_amudyomi_dirshu"))) {
                In amudYomi = new In(1);
                String amud_label = amudYomi.q(false);
                String amud_mesechta = amudYomi.t(vq);
                V(amud_label, amud_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_oraysa"))) {
                In amudYomi = new In(2);
                String amud_label = amudYomi.q(false);
                String amud_mesechta = amudYomi.t(vq);
                V(amud_label, amud_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_nachyomi"))) {
                String mesechta = KIc.n(vq);
                String label = "נך יומי";
                V(label, mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_mishna"))) {
                // The two mishna keys use SV(0,1) and SV(1,1) with text from l(context, vq). The
                // two rambam keys use SV(0,2) and SV(1,2) with text from b(vq).
                SV mp = new SV(0, 1);
                String mishna_label = mp.P(false);
                String mishna_mesechta = mp.l(context, vq);
                V(mishna_label, mishna_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_mishna_perek"))) {
                SV mp = new SV(1, 1);
                String mishna_label = mp.P(false);
                String mishna_mesechta = mp.l(context, vq);
                V(mishna_label, mishna_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_halacha"))) {
                String hilchot_mesechta = ONc.H(vq);
                String hilchot_label = "הלכה יומי";
                V(hilchot_label, hilchot_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_rambam_one"))) {
                SV rp = new SV(0, 2);
                String r_label = rp.P(false);
                String r_mesechta = rp.b(vq);
                V(r_label, r_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_rambam_three"))) {
                SV rp = new SV(1, 2);
                String r_label = rp.P(false);
                String r_mesechta = rp.b(vq);
                V(r_label, r_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_tanya"))) {
                String tanya_mesechta = KLB.V(vq);
                String tanya_label = "תניא";
                V(tanya_label, tanya_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_maharan"))) {
                String pp_mesechta = ikc.I(vq);
                String pp_label = "ליקוטי  מוהר\"ן";
                V(pp_label, pp_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_likutei_halochos"))) {
                String lh_mesechta = Iw.F(vq);
                String lh_label = "ליקוטי הלכות";
                V(lh_label, lh_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_chafetzchaim"))) {
                String pp_mesechta = yGs.D(vq);
                String pp_label = "חפץ חיים";
                V(pp_label, pp_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_dirshu_shas"))) {
                // If the file fails to open, the parser stays null, so the message stays null and
                // V adds nothing; a failing lookup ends the same way.
                BuB dirshuParser = null;
                try {
                    dirshuParser = new BuB(context,
                            "limud/dirshu_shas_5786_01.bin");
                } catch (IOException e) { /* ignore */ }
                String pp_mesechta = null;
                if (dirshuParser!=null) {
                    try {
                        final int baseDay = dirshuParser.P;
                        int numDays = dirshuParser.m;
                        // The index is the day value vq.F.F minus the file's base day P, and it is
                        // looked up only within [0, m). With P 100 and m 50, only day values 100
                        // to 149 yield a line.
                        int dayIndex = vq.F.F - baseDay;
                        if (dayIndex >= 0 && dayIndex < numDays)
                            pp_mesechta = dirshuParser.t(dayIndex);
                    } catch (IOException e) { }
                }
                V("דרשו חברת ש\"ס", pp_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_dirshu_halacha"))) {
                BuB dirshuParser = null;
                try {
                    dirshuParser = new BuB(context,
                            "limud/dirshu_halachah_5786_01.bin");
                } catch (IOException e) { /* ignore */ }
                String pp_mesechta = null;
                if (dirshuParser!=null) {
                    try {
                        final int baseDay = dirshuParser.P;
                        final int numDays = dirshuParser.m;
                        final int dayIndex = vq.F.F - baseDay;
                        if (dayIndex >= 0 && dayIndex < numDays)
                            pp_mesechta = dirshuParser.t(dayIndex);
                    } catch (IOException e) { }
                }
                V("דרשו הלכה", pp_mesechta, lines);
            }
            if (tag.equals(map.get("preferences_learning_show_dirshu_mussar"))) {
                BuB dirshuParser = null;
                try {
                    dirshuParser = new BuB(context, "limud/dirshu_mussar_5786_01.bin");
                } catch (IOException e) { /* ignore */ }
                String pp_mesechta = null;
                if (dirshuParser!=null) {
                    try {
                        final int baseDay = dirshuParser.P;
                        final int numDays = dirshuParser.m;
                        final int dayIndex = vq.F.F - baseDay;
                        if (dayIndex >= 0 && dayIndex < numDays)
                            pp_mesechta = dirshuParser.t(dayIndex);
                    } catch (IOException e) { }
                }
                V("דרשו מוסר", pp_mesechta, lines);
            }
        }

        final int N = lines.size();
        String[] numeric = new String[N];
        // When isRTL, each line is reversed as a whole, label and message together, so "a:  b"
        // becomes "b  :a".
        for (int i=0; i < N; i++) {
            sb.setLength(0);
            sb.append(lines.get(i));
            if (isRTL)
                sb.reverse();
            numeric[i] = sb.toString();
        }

        // The list takes its colors from wallInfo.K, separately from the wallInfo.H used for the
        // text above. When K is set it uses background 0x404040 with white text; otherwise
        // 0xFFFFFF with black text. Both backgrounds go through ht.m with the same alpha.
        final int listColor = wallInfo.K ? 0x404040 : 0xFFFFFF;
        final int listAlpha = alpha;

        rv.q(R.id.nq, ht.m(listColor, listAlpha));
        // The width limit is the background width minus YEAR_SIZE pixels. A null result leaves nq
        // with only the background color set just above.
        Bitmap bmpList = eT.createMultiLineTextBitmap(numeric,
                font1, ITEM_SIZE,
                wallInfo.K ? Color.WHITE : Color.BLACK, true,
                bmpBackground.getWidth() - (int)YEAR_SIZE);
        if (bmpList!=null)
            rv.F(R.id.nq, bmpList);
    }

    @Override
    public RemoteViews buildView(Context context,
                                 eR wallInfo, Size size) {

        // The base class builds the RemoteViews for layout vb, and buildViewHelper draws into it
        // through an eU. A tap on vvr then opens cfB.O's intent with action code 1, reusing any
        // equal PendingIntent with request code 0.
        RemoteViews rv = super.buildView(context, wallInfo, size, R.layout.vb);

        buildViewHelper(new eU(rv), context, wallInfo, mColor, size);

        Intent jweIntent = cfB.O(context);
        jweIntent.putExtra("Intent_Action_Code", 1);
        int requestID = 0;
        final PendingIntent jwePendingIntent = PendingIntent.getActivity(context, requestID, jweIntent, PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.vvr, jwePendingIntent);

        return rv;
    }

    public static View buildPreview(ViewGroup vg,
                                    eR wallInfo, Size size) {
        // A null wallInfo or color name falls back to "blue" for the color only. buildViewHelper
        // reads wallInfo, so it runs only when wallInfo is set.
        String sColor = (wallInfo==null || wallInfo.V==null)? "blue" : wallInfo.V;
        eC eColor = eC.F(sColor);

        LayoutInflater inflater = LayoutInflater.from(vg.getContext());

        // Because attachToRoot is false, vg only supplies layout parameters, and the caller adds
        // the returned view itself.
        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.vb, vg, false);
        final eU helper = new eU(v);

        if (wallInfo != null)
            buildViewHelper(helper, vg.getContext(), wallInfo, eColor, size);


        return v;
    }

}

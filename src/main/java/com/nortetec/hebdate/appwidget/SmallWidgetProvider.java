/*
 * Builds the small date widget by the same route as the medium one. buildViewHelper draws each
 * text into a bitmap on an eU, which wraps the RemoteViews from buildView or the view that
 * buildPreview inflates from layout yl. It shows the day, month and year taken from vq.F, plus a
 * grey line holding a ליל or יום prefix followed by entry hebMonth.m of SX.l. All text sizes scale
 * with the widget height.
 */
package com.nortetec.hebdate.appwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.nortetec.hebdate.R;

import o.SX;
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

@SuppressWarnings({"unused", "UnnecessaryLocalVariable"})
abstract
public class SmallWidgetProvider extends eT {

    public static View buildPreview(ViewGroup vg,
                                    eR wallInfo, Size size) {
        String sColor = (wallInfo==null || wallInfo.V==null)? "blue" : wallInfo.V;
        eC eColor = eC.F(sColor);

        LayoutInflater inflater = LayoutInflater.from(vg.getContext());

        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.yl, vg, false);
        final eU helper = new eU(v);

        if (wallInfo != null)
            buildViewHelper(helper, vg.getContext(), wallInfo, eColor, size);

        return v;
    }

    public static void buildViewHelper(eU rv, Context context, eR wallInfo, eC eColor, Size size) {

        eQ res = eT.getCurrentDayInfo(context, wallInfo.m);
        Vq vq  = res.F;
        SX hebMonth = vq.F;

        int textColor = wallInfo.H ? Color.WHITE : Color.BLACK;
        int greyTextColor = ht.m(textColor, 128);
        int alpha = eT.calcAlpha(wallInfo.P);

        // Unlike the medium widget, the background spans the full width and height, with true as
        // the last flag.
        Bitmap bmpBackground = eT.createBackground(context,
                size.getWidth(), size.getHeight(),
                ht.m(eColor.q, alpha),
                ht.m(eColor.V, alpha),
                true
                );
        rv.F(android.R.id.background, bmpBackground);

        // The scale is twice the ratio of the widget height to dimension e9. A height of 200 px
        // with e9 at 100 px gives 4, so every text size below is four times its dimension.
        final float mulFactor = 2.0f * (size.getHeight() / context.getResources().getDimension(R.dimen.e9));
        final float BIG_SIZE = context.getResources().getDimension(R.dimen.ef) * mulFactor;
        final float MONTH_SIZE = context.getResources().getDimension(R.dimen.ei) * mulFactor;
        final float DAY_SIZE = context.getResources().getDimension(R.dimen.e_) * mulFactor;
        final float YEAR_SIZE = context.getResources().getDimension(R.dimen.ec) * mulFactor;

        // The padding is 8 × vl6 × (1.5 − n), rounded. With vl6 = 2, n = 0.5 gives 16, n = 1 gives
        // 8, n = 1.5 gives 0, and a larger n gives a negative value.
        final int paddingPixel = Math.round(
                8.0f * context.getResources().getDimension(R.dimen.vl6)
                        * (1.0f - (wallInfo.n-0.5f))
        );
        rv.V(R.id.lj, paddingPixel, paddingPixel, paddingPixel, paddingPixel);

        Typeface font1 = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-regular.ttf");
        Typeface font3 = Typeface.createFromAsset(context.getAssets(), "fonts/david-bold.ttf");

        boolean isRTL; {
            int flag = UuB.mf;
            int r = flag < 0 ? bXc.V(context, font1) : flag;
            isRTL = (r & 1) == 1;
        }

        // The day is hebMonth.V plus one, with the direction passed into bXc.l rather than applied
        // by reversing.
        rv.F(R.id.id, eT.createTextBitmap(
                bXc.l(hebMonth.V + 1,
                        isRTL, false, false),
                font3, BIG_SIZE, textColor));

        rv.F(R.id.a9, eT.createTextBitmap(
                hebMonth.l(isRTL),
                font3, MONTH_SIZE, textColor));

        // As in the medium widget, the year value plus one is taken modulo 1000, so 5786 is drawn
        // as 786.
        rv.F(R.id.vul, eT.createTextBitmap(
                bXc.l((hebMonth.t.F + 1) % 1000, isRTL, true, UuB.W),
                font1, YEAR_SIZE, textColor));

        StringBuilder suffix = new StringBuilder(16);
        {
            suffix.setLength(0);
            // res.q picks the ליל prefix over יום. When isRTL, the whole string, prefix included,
            // is reversed before drawing.
            suffix.append(res.q ? "ליל " : "יום ");
            suffix.append(SX.l[hebMonth.m]);
            if (isRTL)
                suffix.reverse();
            rv.F(R.id.z6, eT.createTextBitmap(
                    suffix.toString(),
                    font1, DAY_SIZE, greyTextColor));
        }
    }

    @Override
    public RemoteViews buildView(Context context,
                                 eR wallInfo, Size size) {

        RemoteViews rv = super.buildView(context, wallInfo, size, R.layout.yl);

        buildViewHelper(new eU(rv), context, wallInfo, mColor, size);

        Intent jweIntent = cfB.O(context);
        jweIntent.putExtra("Intent_Action_Code", 1);
        int requestID = 0;
        final PendingIntent jwePendingIntent = PendingIntent.getActivity(
                context, requestID, jweIntent, PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.vvr, jwePendingIntent);

        return rv;
    }

}

/*
 * Stand-in for Policy of the policylib widget library: the first-run user agreement and privacy
 * policy dialog. Each 《》 name in the message is a link (first → oneClick, second → twoClick);
 * 同意 remembers the agreement, so the dialog is not shown again, and answers rule(true);
 * 不同意 answers rule(false).
 */
package com.db.policylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Policy {
    private static final String PREFS = "policylib";
    private static final String KEY_AGREED = "rule_agreed";
    private static Policy instance;

    public static synchronized Policy getInstance() {
        if (instance == null) {
            instance = new Policy();
        }
        return instance;
    }

    public void showRuleDialog(Activity activity, String title, String message, int linkColorRes,
                               final RuleListener listener) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences.getBoolean(KEY_AGREED, false)) {
            return;
        }
        final int linkColor = activity.getResources().getColor(linkColorRes);
        SpannableString text = new SpannableString(message);
        Matcher matcher = Pattern.compile("《[^》]*》").matcher(message);
        for (int link = 0; link < 2 && matcher.find(); link++) {
            final boolean first = link == 0;
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (first) {
                        listener.oneClick();
                    } else {
                        listener.twoClick();
                    }
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setColor(linkColor);
                    paint.setUnderlineText(false);
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView messageView = new TextView(activity);
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        messageView.setPadding(padding, padding / 2, padding, 0);
        messageView.setText(text);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(messageView)
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(KEY_AGREED, true).apply();
                        listener.rule(true);
                    }
                })
                .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.rule(false);
                    }
                })
                .show();
    }

    public interface RuleListener {
        void rule(boolean agree);

        void oneClick();

        void twoClick();
    }
}

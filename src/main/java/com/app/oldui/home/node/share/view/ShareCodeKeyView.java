/*
 * Shows an on-screen keyboard of 36 character keys plus delete and clear, and reports each key
 * press to one registered OnKeyListener. The constructor inflates the layout, looks up every key
 * by id and wraps them in a binding. It then wires click handlers, links left/right focus into
 * wrap-around rows, and gathers the keys into an array that onMeasure uses to shrink them. Every
 * click first resets the visual state of all keys through clearKeySelection and then notifies the
 * listener if one is set. If the keyboard measures taller than 46% of the display height, each
 * key's height and text size are scaled down.
 */
package com.app.oldui.home.node.share.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tvzhushou.app.R;

import com.tvzhushou.app.databinding.ShareCodeKeyBinding;

/**
 * A vertical LinearLayout that holds one inflated child, the keyboard container; onMeasure reads
 * it as child 0.
 */
public class ShareCodeKeyView extends LinearLayout {

    /**
     * Holds the key views; it is filled in the constructor before any other setup method runs,
     * because they all read it.
     */
    private ShareCodeKeyBinding binding;
    /**
     * May be null; each click handler then only resets key state and reports nothing.
     */
    private ShareCodeKeyView.OnKeyListener onKeyListener;
    /**
     * Fraction of the display height in pixels the keyboard may use: on a 1080-pixel-tall display
     * the limit is (int) 496.8 = 496.
     */
    private static final float MAX_KEYBOARD_HEIGHT_RATIO = 0.46f;

    /**
     * All 38 keys, including delete and clear; it stays null until the constructor's last step,
     * which onMeasure checks for.
     */
    private TextView[] allKeys;

    public ShareCodeKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        // Inflated without attaching and then added by hand, so the inflated root stays the only
        // child of this view.
        View view = LayoutInflater.from(context).inflate(R.layout.old_in_share_code_key, this, false);
        addView(view);
        // Each lookup throws at once if the layout lacks that id, so a missing key fails here
        // rather than later inside a click or focus call.
        TextView clearTextView = findKey(view, R.id.clearTextView);
        TextView delTextView = findKey(view, R.id.delTextView);
        TextView textView0 = findKey(view, R.id.textView0);
        TextView textView1 = findKey(view, R.id.textView1);
        TextView textView2 = findKey(view, R.id.textView2);
        TextView textView3 = findKey(view, R.id.textView3);
        TextView textView4 = findKey(view, R.id.textView4);
        TextView textView5 = findKey(view, R.id.textView5);
        TextView textView6 = findKey(view, R.id.textView6);
        TextView textView7 = findKey(view, R.id.textView7);
        TextView textView8 = findKey(view, R.id.textView8);
        TextView textView9 = findKey(view, R.id.textView9);
        TextView textViewA = findKey(view, R.id.textViewA);
        TextView textViewB = findKey(view, R.id.textViewB);
        TextView textViewC = findKey(view, R.id.textViewC);
        TextView textViewD = findKey(view, R.id.textViewD);
        TextView textViewE = findKey(view, R.id.textViewE);
        TextView textViewF = findKey(view, R.id.textViewF);
        TextView textViewG = findKey(view, R.id.textViewG);
        TextView textViewH = findKey(view, R.id.textViewH);
        TextView textViewI = findKey(view, R.id.textViewI);
        TextView textViewJ = findKey(view, R.id.textViewJ);
        TextView textViewK = findKey(view, R.id.textViewK);
        TextView textViewL = findKey(view, R.id.textViewL);
        TextView textViewM = findKey(view, R.id.textViewM);
        TextView textViewN = findKey(view, R.id.textViewN);
        TextView textViewO = findKey(view, R.id.textViewO);
        TextView textViewP = findKey(view, R.id.textViewP);
        TextView textViewQ = findKey(view, R.id.textViewQ);
        TextView textViewR = findKey(view, R.id.textViewR);
        TextView textViewS = findKey(view, R.id.textViewS);
        TextView textViewT = findKey(view, R.id.textViewT);
        TextView textViewU = findKey(view, R.id.textViewU);
        TextView textViewV = findKey(view, R.id.textViewV);
        TextView textViewW = findKey(view, R.id.textViewW);
        TextView textViewX = findKey(view, R.id.textViewX);
        TextView textViewY = findKey(view, R.id.textViewY);
        TextView textViewZ = findKey(view, R.id.textViewZ);
        // The lookup results are passed in a fixed order: root, clear, delete, digits 0 to 9, then
        // letters A to Z.
        binding =
                new ShareCodeKeyBinding(
                        (LinearLayout) view,
                        clearTextView, delTextView,
                        textView0, textView1, textView2, textView3, textView4,
                        textView5, textView6, textView7, textView8, textView9,
                        textViewA, textViewB, textViewC, textViewD, textViewE,
                        textViewF, textViewG, textViewH, textViewI, textViewJ,
                        textViewK, textViewL, textViewM, textViewN, textViewO,
                        textViewP, textViewQ, textViewR, textViewS, textViewT,
                        textViewU, textViewV, textViewW, textViewX, textViewY,
                        textViewZ);
        // Must run after the binding is built; the listener, focus and array setup all read
        // binding fields.
        initOnClickListener();
        setupFocusLoop();
        initKeysArray();
    }

    // Looks up a required key view, failing with the resource name when it is missing.
    private static TextView findKey(View root, int id) {
        // The cast assumes every key id refers to a TextView; any other view type throws
        // ClassCastException before the null check runs.
        TextView key = root.findViewById(id);
        if (key == null) {
            String resourceName = root.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        return key;
    }

    /**
     * Used only by onMeasure to resize all keys in one loop; a key left out here would keep its
     * original size.
     */
    private void initKeysArray() {
        allKeys =
                new TextView[] {
                    binding.key0,
                    binding.key1,
                    binding.key2,
                    binding.key3,
                    binding.key4,
                    binding.key5,
                    binding.key6,
                    binding.key7,
                    binding.key8,
                    binding.key9,
                    binding.key10,
                    binding.key11,
                    binding.key12,
                    binding.key13,
                    binding.key14,
                    binding.key15,
                    binding.key16,
                    binding.key17,
                    binding.key18,
                    binding.key19,
                    binding.key20,
                    binding.key21,
                    binding.key22,
                    binding.key23,
                    binding.key24,
                    binding.key25,
                    binding.key26,
                    binding.key27,
                    binding.key28,
                    binding.key29,
                    binding.key30,
                    binding.key31,
                    binding.key32,
                    binding.key33,
                    binding.key34,
                    binding.key35,
                    binding.keyDel,
                    binding.keyClear
                };
    }

    private void initOnClickListener() {

        // One listener is shared by all 36 character keys; it takes the pressed key's label from
        // the clicked view, so the text shown on a key is what the listener receives.
        View.OnClickListener onClickListener =
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resets every key's pressed state, alpha and background before the event
                        // is reported, on every click.
                        clearKeySelection();
                        if (onKeyListener != null) {
                            onKeyListener.onKeyDown(((TextView)v).getText().toString());
                        }
                    }
                };

        // Delete and clear are not given this listener; each gets its own handler below that calls
        // a different callback.
        binding.key0.setOnClickListener(onClickListener);
        binding.key1.setOnClickListener(onClickListener);
        binding.key2.setOnClickListener(onClickListener);
        binding.key3.setOnClickListener(onClickListener);
        binding.key4.setOnClickListener(onClickListener);
        binding.key5.setOnClickListener(onClickListener);
        binding.key6.setOnClickListener(onClickListener);
        binding.key7.setOnClickListener(onClickListener);
        binding.key8.setOnClickListener(onClickListener);
        binding.key9.setOnClickListener(onClickListener);
        binding.key10.setOnClickListener(onClickListener);
        binding.key11.setOnClickListener(onClickListener);
        binding.key12.setOnClickListener(onClickListener);
        binding.key13.setOnClickListener(onClickListener);
        binding.key14.setOnClickListener(onClickListener);
        binding.key15.setOnClickListener(onClickListener);
        binding.key16.setOnClickListener(onClickListener);
        binding.key17.setOnClickListener(onClickListener);
        binding.key18.setOnClickListener(onClickListener);
        binding.key19.setOnClickListener(onClickListener);
        binding.key20.setOnClickListener(onClickListener);
        binding.key21.setOnClickListener(onClickListener);
        binding.key22.setOnClickListener(onClickListener);
        binding.key23.setOnClickListener(onClickListener);
        binding.key24.setOnClickListener(onClickListener);
        binding.key25.setOnClickListener(onClickListener);
        binding.key26.setOnClickListener(onClickListener);
        binding.key27.setOnClickListener(onClickListener);
        binding.key28.setOnClickListener(onClickListener);
        binding.key29.setOnClickListener(onClickListener);
        binding.key30.setOnClickListener(onClickListener);
        binding.key31.setOnClickListener(onClickListener);
        binding.key32.setOnClickListener(onClickListener);
        binding.key33.setOnClickListener(onClickListener);
        binding.key34.setOnClickListener(onClickListener);
        binding.key35.setOnClickListener(onClickListener);

        // Delete reports onKeyDel and sends no text.
        binding.keyDel.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearKeySelection();
                        if (onKeyListener != null) {
                            onKeyListener.onKeyDel();
                        }
                    }
                });
        // Clear reports onKeyClear, and like delete it resets key state first.
        binding.keyClear.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearKeySelection();
                        if (onKeyListener != null) {
                            onKeyListener.onKeyClear();
                        }
                    }
                });
    }

    /**
     * Restores a key to not pressed, fully opaque and the default key background;
     * clearKeySelection applies it to all 38 keys.
     */
    private void resetKeyState(TextView key) {
        key.setPressed(false);
        key.setAlpha(1.0f);
        key.setBackgroundResource(R.drawable.old_in_share_code_key_item_bg);
    }

    /**
     * Only left and right targets are set, so up and down keep the platform's default focus
     * search; the ids chosen form closed rings so that moving past one end of a row wraps to the
     * other end.
     */
    private void setupFocusLoop() {

        // First ring: textView1 through textView8 then delTextView, with delete's right target
        // going back to textView1.
        binding.key1.setNextFocusLeftId(R.id.delTextView);
        binding.key1.setNextFocusRightId(R.id.textView2);

        binding.key2.setNextFocusLeftId(R.id.textView1);
        binding.key2.setNextFocusRightId(R.id.textView3);

        binding.key3.setNextFocusLeftId(R.id.textView2);
        binding.key3.setNextFocusRightId(R.id.textView4);

        binding.key4.setNextFocusLeftId(R.id.textView3);
        binding.key4.setNextFocusRightId(R.id.textView5);

        binding.key5.setNextFocusLeftId(R.id.textView4);
        binding.key5.setNextFocusRightId(R.id.textView6);

        binding.key6.setNextFocusLeftId(R.id.textView5);
        binding.key6.setNextFocusRightId(R.id.textView7);

        binding.key7.setNextFocusLeftId(R.id.textView6);
        binding.key7.setNextFocusRightId(R.id.textView8);

        binding.key8.setNextFocusLeftId(R.id.textView7);
        binding.key8.setNextFocusRightId(R.id.delTextView);

        binding.keyDel.setNextFocusLeftId(R.id.textView8);
        binding.keyDel.setNextFocusRightId(R.id.textView1);

        // Second ring: textView9, textView0, then textViewA through textViewG, with G's right
        // target returning to textView9.
        binding.key9.setNextFocusLeftId(R.id.textViewG);
        binding.key9.setNextFocusRightId(R.id.textView0);

        binding.key0.setNextFocusLeftId(R.id.textView9);
        binding.key0.setNextFocusRightId(R.id.textViewA);

        binding.key10.setNextFocusLeftId(R.id.textView0);
        binding.key10.setNextFocusRightId(R.id.textViewB);

        binding.key11.setNextFocusLeftId(R.id.textViewA);
        binding.key11.setNextFocusRightId(R.id.textViewC);

        binding.key12.setNextFocusLeftId(R.id.textViewB);
        binding.key12.setNextFocusRightId(R.id.textViewD);

        binding.key13.setNextFocusLeftId(R.id.textViewC);
        binding.key13.setNextFocusRightId(R.id.textViewE);

        binding.key14.setNextFocusLeftId(R.id.textViewD);
        binding.key14.setNextFocusRightId(R.id.textViewF);

        binding.key15.setNextFocusLeftId(R.id.textViewE);
        binding.key15.setNextFocusRightId(R.id.textViewG);

        binding.key16.setNextFocusLeftId(R.id.textViewF);
        binding.key16.setNextFocusRightId(R.id.textView9);

        // Third ring covers textViewH through textViewP; fourth ring below covers textViewQ
        // through textViewY.
        binding.key17.setNextFocusLeftId(R.id.textViewP);
        binding.key17.setNextFocusRightId(R.id.textViewI);

        binding.key18.setNextFocusLeftId(R.id.textViewH);
        binding.key18.setNextFocusRightId(R.id.textViewJ);

        binding.key19.setNextFocusLeftId(R.id.textViewI);
        binding.key19.setNextFocusRightId(R.id.textViewK);

        binding.key20.setNextFocusLeftId(R.id.textViewJ);
        binding.key20.setNextFocusRightId(R.id.textViewL);

        binding.key21.setNextFocusLeftId(R.id.textViewK);
        binding.key21.setNextFocusRightId(R.id.textViewM);

        binding.key22.setNextFocusLeftId(R.id.textViewL);
        binding.key22.setNextFocusRightId(R.id.textViewN);

        binding.key23.setNextFocusLeftId(R.id.textViewM);
        binding.key23.setNextFocusRightId(R.id.textViewO);

        binding.key24.setNextFocusLeftId(R.id.textViewN);
        binding.key24.setNextFocusRightId(R.id.textViewP);

        binding.key25.setNextFocusLeftId(R.id.textViewO);
        binding.key25.setNextFocusRightId(R.id.textViewH);

        binding.key26.setNextFocusLeftId(R.id.textViewY);
        binding.key26.setNextFocusRightId(R.id.textViewR);

        binding.key27.setNextFocusLeftId(R.id.textViewQ);
        binding.key27.setNextFocusRightId(R.id.textViewS);

        binding.key28.setNextFocusLeftId(R.id.textViewR);
        binding.key28.setNextFocusRightId(R.id.textViewT);

        binding.key29.setNextFocusLeftId(R.id.textViewS);
        binding.key29.setNextFocusRightId(R.id.textViewU);

        binding.key30.setNextFocusLeftId(R.id.textViewT);
        binding.key30.setNextFocusRightId(R.id.textViewV);

        binding.key31.setNextFocusLeftId(R.id.textViewU);
        binding.key31.setNextFocusRightId(R.id.textViewW);

        binding.key32.setNextFocusLeftId(R.id.textViewV);
        binding.key32.setNextFocusRightId(R.id.textViewX);

        binding.key33.setNextFocusLeftId(R.id.textViewW);
        binding.key33.setNextFocusRightId(R.id.textViewY);

        binding.key34.setNextFocusLeftId(R.id.textViewX);
        binding.key34.setNextFocusRightId(R.id.textViewQ);

        // Z and clear point both ways at each other, so left or right just toggles between those
        // two keys.
        binding.key35.setNextFocusLeftId(R.id.clearTextView);
        binding.key35.setNextFocusRightId(R.id.clearTextView);

        binding.keyClear.setNextFocusLeftId(R.id.textViewZ);
        binding.keyClear.setNextFocusRightId(R.id.textViewZ);
    }

    /**
     * Lets the caller place initial focus on the key1 binding field, the start of the first focus
     * ring.
     */
    public void focusKey1() {
        binding.key1.requestFocus();
    }

    /**
     * Public so callers can also reset the highlighted state of all 38 keys outside a click.
     */
    public void clearKeySelection() {
        resetKeyState(binding.key0);
        resetKeyState(binding.key1);
        resetKeyState(binding.key2);
        resetKeyState(binding.key3);
        resetKeyState(binding.key4);
        resetKeyState(binding.key5);
        resetKeyState(binding.key6);
        resetKeyState(binding.key7);
        resetKeyState(binding.key8);
        resetKeyState(binding.key9);
        resetKeyState(binding.key10);
        resetKeyState(binding.key11);
        resetKeyState(binding.key12);
        resetKeyState(binding.key13);
        resetKeyState(binding.key14);
        resetKeyState(binding.key15);
        resetKeyState(binding.key16);
        resetKeyState(binding.key17);
        resetKeyState(binding.key18);
        resetKeyState(binding.key19);
        resetKeyState(binding.key20);
        resetKeyState(binding.key21);
        resetKeyState(binding.key22);
        resetKeyState(binding.key23);
        resetKeyState(binding.key24);
        resetKeyState(binding.key25);
        resetKeyState(binding.key26);
        resetKeyState(binding.key27);
        resetKeyState(binding.key28);
        resetKeyState(binding.key29);
        resetKeyState(binding.key30);
        resetKeyState(binding.key31);
        resetKeyState(binding.key32);
        resetKeyState(binding.key33);
        resetKeyState(binding.key34);
        resetKeyState(binding.key35);
        resetKeyState(binding.keyDel);
        resetKeyState(binding.keyClear);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass measures at the keys' current size; the second pass below runs only when
        // that result is too tall.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxHeight =
                (int) (getResources().getDisplayMetrics().heightPixels * MAX_KEYBOARD_HEIGHT_RATIO);

        // When the keyboard is taller than the allowed share of the screen, shrink keys and text to fit.
        if (getMeasuredHeight() > maxHeight && allKeys != null) {

            // paddingV is the inflated container's top plus bottom padding, or 0 when there is no
            // child.
            View mainContainer = getChildCount() > 0 ? getChildAt(0) : null;
            int paddingV = 0;
            if (mainContainer != null) {
                paddingV = mainContainer.getPaddingTop() + mainContainer.getPaddingBottom();
            }

            // Four margins are subtracted because five rows have four gaps between them.
            int rowHeightTotal = getResources().getDimensionPixelSize(R.dimen.old_keyboard_row_margin);
            int totalHeightForFiveRows = (maxHeight - paddingV - rowHeightTotal * 4);
            // The last row's measured height plus 6dp of spacing, rounded to pixels, is reserved
            // as well: at density 2 that is 60 + 12 pixels for a 60-pixel row.
            int bottomExtra = 0;
            if (mainContainer instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) mainContainer;
                View lastRow = vg.getChildAt(vg.getChildCount() - 1);
                if (lastRow != null) {
                    int spacing = (int) (6 * getResources().getDisplayMetrics().density + 0.5f);
                    bottomExtra = lastRow.getMeasuredHeight() + spacing;
                }
            }
            // Worked example: maxHeight 496, padding 20 and margin 8 give 496 - 20 - 32 = 444, and
            // subtracting a 72-pixel bottomExtra leaves 372.
            totalHeightForFiveRows -= bottomExtra;

            int originalKeyHeight = getResources().getDimensionPixelSize(R.dimen.old_key_height);
            // Integer division: 372 / 5 = 74 pixels per row.
            int newKeyHeight = totalHeightForFiveRows / 5;
            // Key height never goes below half the original, even when the space left is small or
            // negative; with an original height of 100, 74 stays but 30 would become 50.
            if (newKeyHeight < originalKeyHeight / 2) {
                newKeyHeight = originalKeyHeight / 2;
            }

            // Text scales by the same ratio as height: 74 / 100 = 0.74, so 40-pixel text becomes
            // 29.6 pixels.
            float scale = (float) newKeyHeight / originalKeyHeight;
            float originalTextSize = getResources().getDimension(R.dimen.old_key_text_size);
            // The new height is written into each key's layout params and stays there on later
            // measures; nothing in this class restores the original height.
            for (TextView key : allKeys) {
                ViewGroup.LayoutParams lp = key.getLayoutParams();
                lp.height = newKeyHeight;
                key.setLayoutParams(lp);
                // Pixel units are given explicitly because the original size was read in pixels
                // from the dimension resource.
                key.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize * scale);
            }

            // The second pass is capped at maxHeight with AT_MOST, so the result can be shorter
            // than the limit but not taller.
            heightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Replaces any earlier listener, since only one is kept; passing null stops all reports.
     */
    public void setOnKeyListener(OnKeyListener onKeyListener) {
        this.onKeyListener = onKeyListener;
    }

    /**
     * Callbacks the host implements to receive key presses; each is called on click, after key
     * state has been reset.
     */
    public interface OnKeyListener {

        /**
         * Receives the clicked character key's displayed text.
         */
        void onKeyDown(String key);

        void onKeyDel();

        void onKeyClear();
    }
}

/*
 * View binding of layout old_in_share_code_key (the share-code keyboard), in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

/**
 * Holds the views of the share-code keypad: a root row, a clear key, a delete key and 36 character
 * keys, all passed in through the constructor and kept unchanged in final fields. The key fields
 * count 0 to 35 while the constructor's parameters are named by character (textView0 to textView9,
 * then textViewA to textViewZ). Code that looks a key up by its character must use the parameter
 * naming, as StoreServer.typeShareCode does with the id "textView" plus the character.
 */
public final class ShareCodeKeyBinding implements ViewBinding {
    /**
     * Private and returned only through getRoot, so callers reach the layout's root as a
     * LinearLayout.
     */
    private final LinearLayout rootView;
    /**
     * Kept apart from the numbered keys because it is built from the first constructor parameter,
     * clearTextView, and not from one of the character views.
     */
    public final TextView keyClear;
    public final TextView keyDel;
    /**
     * key0 to key9 line up with the digits: keyN is textViewN for N from 0 to 9.
     */
    public final TextView key0;
    public final TextView key1;
    public final TextView key2;
    public final TextView key3;
    public final TextView key4;
    public final TextView key5;
    public final TextView key6;
    public final TextView key7;
    public final TextView key8;
    public final TextView key9;
    /**
     * From here the index runs past the digits: key10 is textViewA, key11 is textViewB, and so on
     * to key35, which is textViewZ. So a letter's field is 10 plus its place in the alphabet, for
     * example M is 12 and so key22.
     */
    public final TextView key10;
    public final TextView key11;
    public final TextView key12;
    public final TextView key13;
    public final TextView key14;
    public final TextView key15;
    public final TextView key16;
    public final TextView key17;
    public final TextView key18;
    public final TextView key19;
    public final TextView key20;
    public final TextView key21;
    public final TextView key22;
    public final TextView key23;
    public final TextView key24;
    public final TextView key25;
    public final TextView key26;
    public final TextView key27;
    public final TextView key28;
    public final TextView key29;
    public final TextView key30;
    public final TextView key31;
    public final TextView key32;
    public final TextView key33;
    public final TextView key34;
    public final TextView key35;

    /**
     * The arguments are positional and all have the same type, so the compiler catches no mix-up.
     * Passing the views out of order silently binds a key field to the wrong character.
     */
    public ShareCodeKeyBinding(LinearLayout rootView, TextView clearTextView, TextView delTextView, TextView textView0, TextView textView1, TextView textView2, TextView textView3, TextView textView4, TextView textView5, TextView textView6, TextView textView7, TextView textView8, TextView textView9, TextView textViewA, TextView textViewB, TextView textViewC, TextView textViewD, TextView textViewE, TextView textViewF, TextView textViewG, TextView textViewH, TextView textViewI, TextView textViewJ, TextView textViewK, TextView textViewL, TextView textViewM, TextView textViewN, TextView textViewO, TextView textViewP, TextView textViewQ, TextView textViewR, TextView textViewS, TextView textViewT, TextView textViewU, TextView textViewV, TextView textViewW, TextView textViewX, TextView textViewY, TextView textViewZ) {
        this.rootView = rootView;
        this.keyClear = clearTextView;
        this.keyDel = delTextView;
        this.key0 = textView0;
        this.key1 = textView1;
        this.key2 = textView2;
        this.key3 = textView3;
        this.key4 = textView4;
        this.key5 = textView5;
        this.key6 = textView6;
        this.key7 = textView7;
        this.key8 = textView8;
        this.key9 = textView9;
        // This is where the numbering switches from digits to letters; any new key must keep this
        // order in both the parameter list and the assignments.
        this.key10 = textViewA;
        this.key11 = textViewB;
        this.key12 = textViewC;
        this.key13 = textViewD;
        this.key14 = textViewE;
        this.key15 = textViewF;
        this.key16 = textViewG;
        this.key17 = textViewH;
        this.key18 = textViewI;
        this.key19 = textViewJ;
        this.key20 = textViewK;
        this.key21 = textViewL;
        this.key22 = textViewM;
        this.key23 = textViewN;
        this.key24 = textViewO;
        this.key25 = textViewP;
        this.key26 = textViewQ;
        this.key27 = textViewR;
        this.key28 = textViewS;
        this.key29 = textViewT;
        this.key30 = textViewU;
        this.key31 = textViewV;
        this.key32 = textViewW;
        this.key33 = textViewX;
        this.key34 = textViewY;
        this.key35 = textViewZ;
    }

    @Override
    public LinearLayout getRoot() {
        // Returns the same root that was passed in, with no lookup.
        return rootView;
    }
}

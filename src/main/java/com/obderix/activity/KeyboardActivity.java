/*
 * Shows an on-screen keyboard page that turns each key tap into an integer key code and hands it
 * to a RemoteKeyboard held in a static field. initView inflates the layout for one of three modes
 * (uperCase, lowerCase, Numeric), records that mode in keyState, relabels and restyles the keys,
 * and attaches one shared click listener to every button it looks up. On a tap the listener picks
 * a code from the view id and keyState and sends it. Taps on switch_num, and on switch_alpha in a
 * letter mode, call initView again instead and send nothing. onCreate runs initView first, so
 * keyState is set before any listener can fire.
 */
package com.obderix.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obderix.R;
import com.selnelor.multiscreen.protocol.remote.RemoteKeyboard;

/** Android activity for the keyboard page. **/
public class KeyboardActivity extends BaseActivity {
    
    @SuppressWarnings("unused")
    private static final String TAG = "KeyboardActivity";
    /**
     * Assigned from outside this class and shared by every instance; while it is null, taps still
     * pick a code but nothing is sent and no error is raised.
     */
    public static RemoteKeyboard keyboard;
    
    private static LinearLayout ll = null;
    /**
     * Static references that every initView call overwrites, because each call inflates a fresh
     * layout; after a mode switch they point at the newest views and the earlier ones are no
     * longer on screen.
     */
    private static Button q_btn = null;
    private static Button w_btn = null;
    private static Button e_btn = null;
    private static Button r_btn = null;
    private static Button t_btn = null;
    private static Button y_btn = null;
    private static Button u_btn = null;
    private static Button i_btn = null;
    private static Button o_btn = null;
    private static Button p_btn = null;
    private static Button del_btn = null;
    private static Button a_btn = null;
    private static Button s_btn = null;
    private static Button d_btn = null;
    private static Button f_btn = null;
    private static Button g_btn = null;
    private static Button h_btn = null;
    private static Button j_btn = null;
    private static Button k_btn = null;
    private static Button l_btn = null;
    private static Button enter_btn = null;
    private static Button switch_btn = null;
    private static Button z_btn = null;
    private static Button x_btn = null;
    private static Button c_btn = null;
    private static Button v_btn = null;
    private static Button b_btn = null;
    private static Button n_btn = null;
    private static Button m_btn = null;
    private static Button comm_btn = null;
    private static Button period_btn = null;
    private static Button back_btn = null;
    private static Button switch_num_btn = null;
    private static Button space_btn = null;
    private static Button backslash_btn = null;
    private static Button dot_btn = null;
    /**
     * Like the fields around them these start null, since a static reference without an
     * initializer defaults to null in Java.
     */
    private static Button left_btn;
    private static Button down_btn;
    private static Button right_btn;
    private static Button up_btn = null;
    
    /**
     * Null until the first initView; afterwards it holds exactly one of the literals "uperCase",
     * "lowerCase" or "Numeric", which are the spellings the click handler compares against.
     */
    private String keyState;
    private LayoutInflater inflater = null;
    
    /* keyboard button click event */
    private View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.v("#####", "v.getId(): " + v.getId());
            // Stays -1 for any id that no case below matches.
            int keycode = -1;
            // Letter keys follow a three-way test: uperCase, lowerCase, and anything else treated
            // as Numeric. In every letter case below the uperCase code is the lowerCase code plus
            // 200, for example q gives 16 in lowerCase and 216 in uperCase.
            switch (v.getId()) {
            case R.id.alpha_q:
                if ("uperCase".equals(keyState)) {
                    keycode = 216;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 16;
                } else {
                    // In Numeric, q is labelled "1" by initView and sends 2; the top row q through
                    // p sends 2 through 11 in order, so p, labelled "0", sends 11.
                    keycode = 2;
                }
                break;
            case R.id.alpha_w:
                if ("uperCase".equals(keyState)) {
                    keycode = 217;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 17;
                } else {
                    keycode = 3;
                }
                break;
            case R.id.alpha_e:
                if ("uperCase".equals(keyState)) {
                    keycode = 218;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 18;
                } else {
                    keycode = 4;
                }
                break;
            case R.id.alpha_r:
                if ("uperCase".equals(keyState)) {
                    keycode = 219;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 19;
                } else {
                    keycode = 5;
                }
                break;
            case R.id.alpha_t:
                if ("uperCase".equals(keyState)) {
                    keycode = 220;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 20;
                } else {
                    keycode = 6;
                }
                break;
            case R.id.alpha_y:
                if ("uperCase".equals(keyState)) {
                    keycode = 221;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 21;
                } else {
                    keycode = 7;
                }
                break;
            case R.id.alpha_u:
                if ("uperCase".equals(keyState)) {
                    keycode = 222;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 22;
                } else {
                    keycode = 8;
                }
                break;
            case R.id.alpha_i:
                if ("uperCase".equals(keyState)) {
                    keycode = 223;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 23;
                } else {
                    keycode = 9;
                }
                break;
            case R.id.alpha_o:
                if ("uperCase".equals(keyState)) {
                    keycode = 224;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 24;
                } else {
                    keycode = 10;
                }
                break;
            case R.id.alpha_p:
                if ("uperCase".equals(keyState)) {
                    keycode = 225;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 25;
                } else {
                    keycode = 11;
                }
                break;
            // del, like space, enter and back further down, sends the same code in every mode and
            // has no mode test.
            case R.id.del:
                keycode = 14;
                break;
            case R.id.alpha_a:
                // Only the a key writes the current state and the chosen code to standard output;
                // the code selection itself matches the other letter keys.
                System.out.println("status: " + keyState);
                if ("uperCase".equals(keyState)) {
                    keycode = 230;
                } else {
                    if ("lowerCase".equals(keyState)) {
                        keycode = 30;
                    } else {
                        // Numeric a is labelled "@" by initView and sends 303.
                        keycode = 303;
                    }
                }
                System.out.println("keycode: " + keycode);
                break;
            case R.id.alpha_s:
                if ("uperCase".equals(keyState)) {
                    keycode = 231;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 31;
                } else {
                    keycode = 304;
                }
                break;
            case R.id.alpha_d:
                if ("uperCase".equals(keyState)) {
                    keycode = 232;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 32;
                } else {
                    keycode = 306;
                }
                break;
            case R.id.alpha_f:
                if ("uperCase".equals(keyState)) {
                    keycode = 233;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 33;
                } else {
                    keycode = 305;
                }
                break;
            case R.id.alpha_g:
                if ("uperCase".equals(keyState)) {
                    keycode = 234;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 34;
                } else {
                    keycode = 308;
                }
                break;
            case R.id.alpha_h:
                if ("uperCase".equals(keyState)) {
                    keycode = 235;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 35;
                } else {
                    keycode = 309;
                }
                break;
            case R.id.alpha_j:
                if ("uperCase".equals(keyState)) {
                    keycode = 236;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 36;
                } else {
                    keycode = 310;
                }
                break;
            case R.id.alpha_k:
                if ("uperCase".equals(keyState)) {
                    keycode = 237;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 37;
                } else {
                    keycode = 311;
                }
                break;
            case R.id.alpha_l:
                if ("uperCase".equals(keyState)) {
                    keycode = 238;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 38;
                } else {
                    keycode = 120;
                }
                break;
            // Space sends 57 regardless of keyState.
            case R.id.space:
                keycode = 57;
                break;
            case R.id.enter:
                keycode = 229;
                break;
            case R.id.switch_alpha:
                // In the letter modes this key only flips case and returns, so the send below is
                // never reached; in Numeric it is labelled "=" by initView and sends 13 like an
                // ordinary key.
                if ("uperCase".equals(keyState)) {
                    System.out.println("############   uperCase");
                	// initView re-inflates the whole layout and sets keyState to the other case,
                	// so the return is needed to stop the send below from running with keycode
                	// still -1.
                	initView("lowerCase");
                	return;
                } else if ("lowerCase".equals(keyState)) {
                	System.out.println("############   lowerCase");
                	initView("uperCase");
                	return;
                } else {
                	keycode = 13;
                }
                break;
            case R.id.alpha_z:
                if ("uperCase".equals(keyState)) {
                    keycode = 244;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 44;
                } else {
                    keycode = 302;
                }
                break;
            case R.id.alpha_x:
                if ("uperCase".equals(keyState)) {
                    keycode = 245;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 45;
                } else {
                    keycode = 12;
                }
                break;
            case R.id.alpha_c:
                // Unlike the other letters this test checks Numeric first and has no final else;
                // because initView only ever stores one of the three literals, one branch always
                // matches once onCreate has run.
                if ("Numeric".equals(keyState)) {
                    keycode = 78;
                } else if ("uperCase".equals(keyState)) {
                    keycode = 246;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 46;
                }
                break;
            case R.id.alpha_v:
                if ("uperCase".equals(keyState)) {
                    keycode = 247;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 47;
                } else {
                    keycode = 26;
                }
                break;
            case R.id.alpha_b:
                if ("uperCase".equals(keyState)) {
                    keycode = 248;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 48;
                } else {
                    keycode = 27;
                }
                break;
            case R.id.alpha_n:
                if ("uperCase".equals(keyState)) {
                    keycode = 249;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 49;
                } else {
                    keycode = 326;
                }
                break;
            case R.id.alpha_m:
                if ("uperCase".equals(keyState)) {
                    keycode = 250;
                } else if ("lowerCase".equals(keyState)) {
                    keycode = 50;
                } else {
                    keycode = 327;
                }
                break;
            // The keys from here down test only for Numeric, so any other state takes the
            // letter-mode code: backslash, labelled "/" in both cases, sends 53 in either case and
            // 339 when labelled ":".
            case R.id.backslash:
                if ("Numeric".equals(keyState)) {
                    keycode = 339;
                } else {
                    keycode = 53;
                }
                break;
            // Labelled "." in both letter cases it sends 52; labelled "~" in Numeric it sends 341.
            case R.id.dot:
                if ("Numeric".equals(keyState)) {
                    keycode = 341;
                } else {
                    keycode = 52;
                }
                break;
            // In Numeric the four arrow keys are relabelled ";", ",", "." and "/" by initView and
            // send 39, 51, 52 and 53; in the letter modes they send 103, 105, 108 and 106.
            case R.id.arraw_up:
                if ("Numeric".equals(keyState)) {
                    keycode = 39;
                } else {
                    keycode = 103;
                }
                break;
            case R.id.arrow_left:
                if ("Numeric".equals(keyState)) {
                    keycode = 51;
                } else {
                    keycode = 105;
                }
                break;
            case R.id.arrow_down:
                if ("Numeric".equals(keyState)) {
                    keycode = 52;
                } else {
                    keycode = 108;
                }
                break;
            case R.id.arrow_right:
                if ("Numeric".equals(keyState)) {
                    keycode = 53;
                } else {
                    keycode = 106;
                }
                break;
            // back sends 158 in every mode.
            case R.id.back:
                keycode = 158;
                break;
            // Letters go to Numeric, and Numeric always returns to lowerCase, so the case chosen
            // before is not kept. Like switch_alpha in the letter modes, it returns before anything
            // is sent.
            case R.id.switch_num:
                if ("uperCase".equals(keyState) || "lowerCase".equals(keyState)) {
                    initView("Numeric");
                } else {
                    initView("lowerCase");
                }
                return;
            }
            // Reached by every key except the mode keys that returned above; keyboard is checked
            // here because it is a public static that may not have been set yet.
            if(keyboard != null) {
        		keyboard.remoteSendDownAndUpKeyCode(keycode);
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView("lowerCase");
    }
    
    /**
     * Rebuilds the whole page for one mode. Any Status other than the two letter spellings,
     * including null, becomes Numeric, because equals is called on the literal and the last branch
     * is a plain else. Every button is looked up, labelled for that mode and given the shared
     * listener again.
     */
    public void initView(String Status) {
        // setContentView replaces every view, so each button below must be looked up and given its
        // listener again; skipping either would leave a key that shows but does nothing.
        setContentView(R.layout.keyboard);
        ll = (LinearLayout) findViewById(R.id.ll);
        // keyState is stored before any listener is attached, so the first tap on the new layout
        // already reads the new mode.
        if ("uperCase".equals(Status)) {
            keyState = "uperCase";
        } else if ("lowerCase".equals(Status)) {
            keyState = "lowerCase";
        } else {
            keyState = "Numeric";
        }

        /* line q: 1st Line in the full keyboard */
        q_btn = (Button) findViewById(R.id.alpha_q);
        if ("uperCase".equals(Status)) {
            q_btn.setText("Q");
        } else if ("lowerCase".equals(Status)) {
            q_btn.setText("q");
        } else {
            q_btn.setText("1");
        }
        // setTextSize(float) takes scaled pixels, so 30 here scales with the user's font size
        // setting.
        q_btn.setTextSize(30);
        q_btn.setOnClickListener(keyClickListener);

        w_btn = (Button) findViewById(R.id.alpha_w);
        if ("uperCase".equals(Status)) {
            w_btn.setText("W");
        } else if ("lowerCase".equals(Status)) {
            w_btn.setText("w");
        } else {
            w_btn.setText("2");
        }
        w_btn.setTextSize(30);
        w_btn.setOnClickListener(keyClickListener);

        e_btn = (Button) findViewById(R.id.alpha_e);
        if ("uperCase".equals(Status)) {
            e_btn.setText("E");
        } else if ("lowerCase".equals(Status)) {
            e_btn.setText("e");
        } else {
            e_btn.setText("3");
        }
        e_btn.setTextSize(30);
        e_btn.setOnClickListener(keyClickListener);

        r_btn = (Button) findViewById(R.id.alpha_r);
        if ("uperCase".equals(Status)) {
            r_btn.setText("R");
        } else if ("lowerCase".equals(Status)) {
            r_btn.setText("r");
        } else {
            r_btn.setText("4");
        }
        r_btn.setTextSize(30);
        r_btn.setOnClickListener(keyClickListener);

        t_btn = (Button) findViewById(R.id.alpha_t);
        if ("uperCase".equals(Status)) {
            t_btn.setText("T");
        } else if ("lowerCase".equals(Status)) {
            t_btn.setText("t");
        } else {
            t_btn.setText("5");
        }
        t_btn.setTextSize(30);
        t_btn.setOnClickListener(keyClickListener);

        y_btn = (Button) findViewById(R.id.alpha_y);
        if ("uperCase".equals(Status)) {
            y_btn.setText("Y");
        } else if ("lowerCase".equals(Status)) {
            y_btn.setText("y");
        } else {
            y_btn.setText("6");
        }
        y_btn.setTextSize(30);
        y_btn.setOnClickListener(keyClickListener);

        u_btn = (Button) findViewById(R.id.alpha_u);
        if ("uperCase".equals(Status)) {
            u_btn.setText("U");
        } else if ("lowerCase".equals(Status)) {
            u_btn.setText("u");
        } else {
            u_btn.setText("7");
        }
        u_btn.setTextSize(30);
        u_btn.setOnClickListener(keyClickListener);

        i_btn = (Button) findViewById(R.id.alpha_i);
        if ("uperCase".equals(Status)) {
            i_btn.setText("I");
        } else if ("lowerCase".equals(Status)) {
            i_btn.setText("i");
        } else {
            i_btn.setText("8");
        }
        i_btn.setTextSize(30);
        i_btn.setOnClickListener(keyClickListener);

        o_btn = (Button) findViewById(R.id.alpha_o);
        if ("uperCase".equals(Status)) {
            o_btn.setText("O");
        } else if ("lowerCase".equals(Status)) {
            o_btn.setText("o");
        } else {
            o_btn.setText("9");
        }
        o_btn.setTextSize(30);
        o_btn.setOnClickListener(keyClickListener);

        p_btn = (Button) findViewById(R.id.alpha_p);
        if ("uperCase".equals(Status)) {
            p_btn.setText("P");
        } else if ("lowerCase".equals(Status)) {
            p_btn.setText("p");
        } else {
            p_btn.setText("0");
        }
        p_btn.setTextSize(30);
        p_btn.setOnClickListener(keyClickListener);

        // del keeps the label from the layout in every mode; only its size and listener are set.
        del_btn = (Button) findViewById(R.id.del);
        del_btn.setTextSize(30);
        del_btn.setOnClickListener(keyClickListener);

        /* line a: 2nd Line in the full keyboard */
        a_btn = (Button) findViewById(R.id.alpha_a);
        if ("uperCase".equals(Status)) {
            a_btn.setText("A");
        } else if ("lowerCase".equals(Status)) {
            a_btn.setText("a");
        } else {
            a_btn.setText("@");
        }
        a_btn.setTextSize(30);
        a_btn.setOnClickListener(keyClickListener);

        s_btn = (Button) findViewById(R.id.alpha_s);
        if ("uperCase".equals(Status)) {
            s_btn.setText("S");
        } else if ("lowerCase".equals(Status)) {
            s_btn.setText("s");
        } else {
            s_btn.setText("#");
        }
        s_btn.setTextSize(30);
        s_btn.setOnClickListener(keyClickListener);

        d_btn = (Button) findViewById(R.id.alpha_d);
        if ("uperCase".equals(Status)) {
            d_btn.setText("D");
        } else if ("lowerCase".equals(Status)) {
            d_btn.setText("d");
        } else {
            d_btn.setText("%");
        }
        d_btn.setTextSize(30);
        d_btn.setOnClickListener(keyClickListener);

        f_btn = (Button) findViewById(R.id.alpha_f);
        if ("uperCase".equals(Status)) {
            f_btn.setText("F");
        } else if ("lowerCase".equals(Status)) {
            f_btn.setText("f");
        } else {
            f_btn.setText("$");
        }
        f_btn.setTextSize(30);
        f_btn.setOnClickListener(keyClickListener);

        g_btn = (Button) findViewById(R.id.alpha_g);
        if ("uperCase".equals(Status)) {
            g_btn.setText("G");
        } else if ("lowerCase".equals(Status)) {
            g_btn.setText("g");
        } else {
            g_btn.setText("&");
        }
        g_btn.setTextSize(30);
        g_btn.setOnClickListener(keyClickListener);

        h_btn = (Button) findViewById(R.id.alpha_h);
        if ("uperCase".equals(Status)) {
            h_btn.setText("H");
        } else if ("lowerCase".equals(Status)) {
            h_btn.setText("h");
        } else {
            h_btn.setText("*");
        }
        h_btn.setTextSize(30);
        h_btn.setOnClickListener(keyClickListener);

        j_btn = (Button) findViewById(R.id.alpha_j);
        if ("uperCase".equals(Status)) {
            j_btn.setText("J");
        } else if ("lowerCase".equals(Status)) {
            j_btn.setText("j");
        } else {
            j_btn.setText("(");
        }
        j_btn.setTextSize(30);
        j_btn.setOnClickListener(keyClickListener);

        k_btn = (Button) findViewById(R.id.alpha_k);
        if ("uperCase".equals(Status)) {
            k_btn.setText("K");
        } else if ("lowerCase".equals(Status)) {
            k_btn.setText("k");
        } else {
            k_btn.setText(")");
        }
        k_btn.setTextSize(30);
        k_btn.setOnClickListener(keyClickListener);

        l_btn = (Button) findViewById(R.id.alpha_l);
        if ("uperCase".equals(Status)) {
            l_btn.setText("L");
        } else if ("lowerCase".equals(Status)) {
            l_btn.setText("l");
        } else {
            l_btn.setText("?");
        }
        l_btn.setTextSize(30);
        l_btn.setOnClickListener(keyClickListener);

        // enter and the other keys without a setText call keep the label and size the layout gives
        // them.
        enter_btn = (Button) findViewById(R.id.enter);
        enter_btn.setOnClickListener(keyClickListener);

        // The listener is attached before styling; the order does not matter because the
        // background and text do not affect the click handling.
        switch_btn = (Button) findViewById(R.id.switch_alpha);
        switch_btn.setOnClickListener(keyClickListener);
        if ("uperCase".equals(Status)) {
            switch_btn
                    .setBackgroundResource(R.drawable.switch_upcase_key_style);
        } else if ("lowerCase".equals(Status)) {
            switch_btn
                    .setBackgroundResource(R.drawable.switch_lowcase_key_style);
        } else {
            // The letter branches never clear this text; that holds only because the layout is
            // re-inflated on every call, so the button starts from the layout's own text each
            // time.
            switch_btn.setText("=");
            switch_btn.setTextSize(30);
            switch_btn
                    .setBackgroundResource(R.drawable.keyboard_key_style);
        }
        /* line z: 3rd Line in the full keyboard */
        z_btn = (Button) findViewById(R.id.alpha_z);
        if ("uperCase".equals(Status)) {
            z_btn.setText("Z");
        } else if ("lowerCase".equals(Status)) {
            z_btn.setText("z");
        } else {
            z_btn.setText("!");
        }
        z_btn.setTextSize(30);
        z_btn.setOnClickListener(keyClickListener);

        x_btn = (Button) findViewById(R.id.alpha_x);
        if ("uperCase".equals(Status)) {
            x_btn.setText("X");
        } else if ("lowerCase".equals(Status)) {
            x_btn.setText("x");
        } else {
            x_btn.setText("-");
        }
        x_btn.setTextSize(30);
        x_btn.setOnClickListener(keyClickListener);

        // Labelled "+" in Numeric, where the handler sends 78 for this key.
        c_btn = (Button) findViewById(R.id.alpha_c);
        if ("uperCase".equals(Status)) {
            c_btn.setText("C");
        } else if ("lowerCase".equals(Status)) {
            c_btn.setText("c");
        } else {
            c_btn.setText("+");
        }
        c_btn.setTextSize(30);
        c_btn.setOnClickListener(keyClickListener);

        v_btn = (Button) findViewById(R.id.alpha_v);
        if ("uperCase".equals(Status)) {
            v_btn.setText("V");
        } else if ("lowerCase".equals(Status)) {
            v_btn.setText("v");
        } else {
            v_btn.setText("[");
        }
        v_btn.setTextSize(30);
        v_btn.setOnClickListener(keyClickListener);

        b_btn = (Button) findViewById(R.id.alpha_b);
        if ("uperCase".equals(Status)) {
            b_btn.setText("B");
        } else if ("lowerCase".equals(Status)) {
            b_btn.setText("b");
        } else {
            b_btn.setText("]");
        }
        b_btn.setTextSize(30);
        b_btn.setOnClickListener(keyClickListener);

        n_btn = (Button) findViewById(R.id.alpha_n);
        if ("uperCase".equals(Status)) {
            n_btn.setText("N");
        } else if ("lowerCase".equals(Status)) {
            n_btn.setText("n");
        } else {
            n_btn.setText("{");
        }
        n_btn.setTextSize(30);
        n_btn.setOnClickListener(keyClickListener);

        m_btn = (Button) findViewById(R.id.alpha_m);
        if ("uperCase".equals(Status)) {
            m_btn.setText("M");
        } else if ("lowerCase".equals(Status)) {
            m_btn.setText("m");
        } else {
            m_btn.setText("}");
        }
        m_btn.setTextSize(30);
        m_btn.setOnClickListener(keyClickListener);

        /* 4th Line in the full keyboard */
        backslash_btn = (Button) findViewById(R.id.backslash);
        if ("uperCase".equals(Status)) {
            backslash_btn.setText("/");
        } else if ("lowerCase".equals(Status)) {
            backslash_btn.setText("/");
        } else {
            backslash_btn.setText(":");
        }
        backslash_btn.setTextSize(30);
        backslash_btn.setOnClickListener(keyClickListener);

        // Labelled "." in the letter modes and "~" in Numeric.
        dot_btn = (Button) findViewById(R.id.dot);
        if ("uperCase".equalsIgnoreCase(Status)) {
            dot_btn.setText(".");
        } else if ("lowerCase".equalsIgnoreCase(Status)) {
            dot_btn.setText(".");
        } else {
            dot_btn.setText("~");
        }
        dot_btn.setTextSize(30);
        dot_btn.setOnClickListener(keyClickListener);

        // In Numeric the up arrow becomes a text key ";" on the plain key background; in the
        // letter modes only the arrow drawable is set and the text comes from the layout.
        up_btn = (Button) findViewById(R.id.arraw_up);
        if ("Numeric".equals(Status)) {
            up_btn.setText(";");
            up_btn.setBackgroundResource(
                    R.drawable.keyboard_key_style);
            up_btn.setTextSize(30);
        } else {
            up_btn.setBackgroundResource(R.drawable.up_key_style);
        }

        // Attached after either branch, so the key responds in every mode.
        up_btn.setOnClickListener(keyClickListener);

        // back keeps its layout appearance and sends one code in every mode.
        back_btn = (Button) findViewById(R.id.back);
        back_btn.setOnClickListener(keyClickListener);

        /* 5th Line in the full keyboard */
        switch_num_btn = (Button) findViewById(R.id.switch_num);
        if ("uperCase".equals(Status)) {
            switch_num_btn
                    .setBackgroundResource(R.drawable.switch_num_key_style);
        } else if ("lowerCase".equals(Status)) {
            switch_num_btn
                    .setBackgroundResource(R.drawable.switch_num_key_style);
        } else {
            switch_num_btn.setBackgroundResource(R.drawable.abc_key_style);
        }
        switch_num_btn.setTextSize(30);
        switch_num_btn.setOnClickListener(keyClickListener);

        // space keeps its layout appearance and is only wired to the shared listener.
        space_btn = (Button) findViewById(R.id.space);
        space_btn.setOnClickListener(keyClickListener);

        // Same pattern as the up arrow: "," in Numeric on the plain key style, the arrow drawable
        // otherwise.
        left_btn = (Button) findViewById(R.id.arrow_left);
        if ("Numeric".equals(Status)) {
            left_btn.setText(",");
            left_btn.setBackgroundResource(
                    R.drawable.keyboard_key_style);
            left_btn.setTextSize(30);
        } else {
            left_btn.setBackgroundResource(R.drawable.left_key_style);
        }

        left_btn.setOnClickListener(keyClickListener);

        // Shows "." in Numeric on the plain key style and the arrow drawable otherwise; the
        // handler sends 52 for it in Numeric.
        down_btn = (Button) findViewById(R.id.arrow_down);
        if ("Numeric".equals(Status)) {
            down_btn.setText(".");
            down_btn.setBackgroundResource(
                    R.drawable.keyboard_key_style);
            down_btn.setTextSize(30);
        } else {
            down_btn.setBackgroundResource(R.drawable.down_key_style);
        }

        down_btn.setOnClickListener(keyClickListener);

        // Shows "/" in Numeric and the arrow drawable otherwise; the handler sends 53 for it in
        // Numeric, the same code the backslash key sends in the letter modes.
        right_btn = (Button) findViewById(R.id.arrow_right);
        if ("Numeric".equals(Status)) {
            right_btn.setText("/");
            right_btn.setBackgroundResource(
                    R.drawable.keyboard_key_style);
            right_btn.setTextSize(30);
        } else {
            right_btn.setBackgroundResource(R.drawable.right_key_style);
        }

        right_btn.setOnClickListener(keyClickListener);

    }
    
}

/*
 * Presents a full-screen guide page for creating a startup, shown as a fragment over the
 * activity's content area. The static starter adds it to the back stack, and the back button or
 * the left button pops it. The view wires four taps: go back, copy a fixed contact address to the
 * clipboard, reveal an extra description, and continue. Continuing is gated on the account being
 * signed in.
 */
package com.solnovio.ttt.view.startup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.service.AccountService;

public class CreateStartupGuideFragment extends Fragment{
    private ViewGroup contentView;
    private View panelLeftButton;
    private TextView lbCopyEmail;
    private TextView lbNoBp;
    private TextView lbNoBpDesc;
    private View panelNext;

    /**
     * Does nothing when ctx is not a FragmentActivity, because it needs the support fragment
     * manager.
     */
    public static void startGuide(Context ctx){
        CreateStartupGuideFragment fragment = new CreateStartupGuideFragment();
        if (ctx instanceof FragmentActivity){
            FragmentTransaction ft = ((FragmentActivity)ctx).getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Added on top of android.R.id.content rather than replacing it, so the screen
            // underneath stays in place. The named back-stack entry lets a system back press or
            // popBackStack remove this page.
            ft.add(android.R.id.content, fragment).addToBackStack("createStartupGuide").commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.create_startup_guide_fragment, null);
        panelLeftButton = contentView.findViewById(R.id.panelLeftButton);
        lbCopyEmail = (TextView)contentView.findViewById(R.id.lbCopyEmail);
        lbNoBp = (TextView)contentView.findViewById(R.id.lbNoBp);
        lbNoBpDesc = (TextView)contentView.findViewById(R.id.lbNoBpDesc);
        panelNext = contentView.findViewById(R.id.panelNext);
        // INVISIBLE rather than GONE, so the description keeps its space and the layout does not
        // shift when it is revealed.
        lbNoBpDesc.setVisibility(View.INVISIBLE);
        panelLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the transaction made in startGuide, which removes this fragment.
                getFragmentManager().popBackStack();
            }
        });
        lbCopyEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the fixed plain-text address on the primary clip, using the address itself
                // as the clip label. The label text is then swapped for a confirmation string;
                // nothing ever sets it back.
                ClipboardManager clip=(ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clip.setPrimaryClip(ClipData.newPlainText("plans@company.example", "plans@company.example"));
                lbCopyEmail.setText("已复制");
            }
        });
        lbNoBp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reveals the description; no tap hides it again.
                lbNoBpDesc.setVisibility(View.VISIBLE);
            }
        });
        panelNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the user is not signed in, this opens login and stops. The promotion page
                // is not opened afterwards, so the user must tap Next again once signed in.
                if (!AccountService.getInstance().isAuthed()){
                    LoginFragment.startLogin(getActivity());
                    return;
                }
                MyStartupPromotionFragment.startMyStartupPromotion(getActivity());
            }
        });
        return contentView;
    }
}

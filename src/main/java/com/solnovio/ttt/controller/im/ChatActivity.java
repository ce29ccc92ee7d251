/*
 * Opens a one-to-one chat screen for the user id carried in the launching intent. The title bar
 * comes from a locally stored contact when one exists, and otherwise from a server fetch. onCreate
 * reads the id, bindView wires the title buttons, and initData picks one of the two paths; both
 * place a ChatFragment in the list container and set the title and subtitle. The unknown-contact
 * path also stores a new non-friend contact, so later openings take the local path. The secretary
 * account id gets a larger title and a hidden info button, and when already stored it makes no
 * subtitle request.
 */
package com.solnovio.ttt.controller.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.fragment.im.ChatFragment;
import com.solnovio.ttt.im.db.ImDbHelper;
import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.BaseRequest;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.im.TitleChat;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class ChatActivity extends BaseActivity {

    /**
     * Extra key for the contact id as a long; startChat writes it and onCreate reads it with 0 as
     * the missing default.
     */
    public static final String INTENT_USER_ID = "contactId";

    /**
     * Launches the chat from any Context; a null or zero id returns without starting anything,
     * which matches onCreate treating 0 as no contact.
     */
    public static void startChat(Context ctx, Long userId) {
        if (userId == null || userId == 0) return;
        Intent intent = new Intent(ctx, ChatActivity.class);
        intent.putExtra(INTENT_USER_ID, userId);
        ctx.startActivity(intent);
    }

    private TitleChat mTitle;
    private long mUserId;
    private ContactModel mContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the soft keyboard when the window gains focus, so the chat opens without the input
        // method showing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // A missing extra reads as 0, which closes the screen before any layout is set or data is
        // loaded.
        mUserId = getIntent().getLongExtra(INTENT_USER_ID, 0);
        if (mUserId == 0) {
            Log.e("ChatActivity", "finish! intent is empty");
            finish();
            return;
        }

        setContentView(R.layout.chat_activity);
        bindView();
        initData();
    }

    private void bindView() {
        mTitle = (TitleChat) findViewById(R.id.title_chat);
        mTitle.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitle.btnTaInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user detail screen with only the id, passing null in place of a User
                // object.
                InvestorDetailActivity.showUser(ChatActivity.this, mUserId, null);

            }
        });
    }

    /**
     * Chooses the data path from the local contact table: a stored contact gives an immediate
     * title and fragment, and a missing one waits for the server.
     */
    private void initData() {
        ImDbHelper imDbHelper = ImDbHelper.getInstance();
        Dao<ContactModel, Long> contactDao = imDbHelper.createDao(ContactModel.class);
        // A SQLException is only printed and leaves mContact null, so a database error takes the
        // same network path as an unknown contact.
        try {
            mContact = contactDao.queryForId(mUserId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The same user request serves both branches: a full load for new contacts and a subtitle
        // refresh for stored ones.
        BaseRequest request = new GetRequest("/users/" + mUserId, null);
        if (mContact == null) {
            NetworkManager.startQuery(request, new ProgressBarResponseHandler(this, null, null, 0L, true) {

                @Override
                public boolean onSuccessJson(JsonElement response) {
                    // The fragment is added only after the user loads; commitAllowingStateLoss
                    // lets this asynchronous callback commit even if the activity state was
                    // already saved.
                    ChatFragment chatFragment = new ChatFragment();
                    getSupportFragmentManager().beginTransaction().replace(
                            R.id.list, chatFragment).commitAllowingStateLoss();

                    User u = GSONUtil.getGsonInstence().fromJson(response, User.class);
                    resetUserInfo(u);

                    // Builds a contact from the server user, marks it as not a friend and persists
                    // it, so the next chat with this id takes the local branch.
                    mContact = new ContactModel();
                    ContactService.getInstance().fillWithUser(mContact, u);
                    mContact.isFriend = false;


                    resetTitleByContact(mContact);

                    ContactService.getInstance().createContactToDB(ChatActivity.this, mContact);
                    return false;
                }

                @Override
                public boolean onFailure(int statusCode, String errorInfo) {
                    // A failed load closes the chat, since neither the title nor a fragment has
                    // been set up yet.
                    ChatActivity.this.finish();
                    return super.onFailure(statusCode, errorInfo);
                }
            });


        } else {
            resetTitleByContact(mContact);
            // On this branch the fragment is committed straight away inside onCreate, where a
            // plain commit is allowed.
            ChatFragment chatFragment = new ChatFragment();
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.list, chatFragment).commit();
            // The secretary account skips the network call and keeps the subtitle hidden and
            // empty.
            if (mUserId == ContactModel.ACCOUNT_SECRETARY) {
                mTitle.lbSubTitle.setVisibility(View.GONE);
                mTitle.lbSubTitle.setText("");
            } else {
                // Refreshes only the subtitle; the handler receives the request URL and 86400000
                // ms, which is 24 hours.
                NetworkManager.startQuery(request, new CacheJsonResponseHandler(this, null,
                        request.getUrl(), 86400000L) {

                    @Override
                    public boolean onSuccessJson(JsonElement response, boolean cached) {
                        User u = GSONUtil.getGsonInstence().fromJson(response, User.class);
                        resetUserInfo(u);
                        return cached;
                    }
                });
            }


        }


    }

    /**
     * Sets the title from the contact name; for the secretary id it also sets the text to 20 dip
     * and makes the info button INVISIBLE, which keeps its layout space.
     */
    private void resetTitleByContact(ContactModel contact) {
        mTitle.lbTitle.setText(contact.name);
        if (mUserId == ContactModel.ACCOUNT_SECRETARY) {
            mTitle.lbTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            mTitle.btnTaInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The subtitle is the current role's startup name plus a space and the role title. For
     * example, startup name A with title B gives "A B", no startup gives " B", and no role hides
     * and clears the subtitle.
     */
    private void resetUserInfo(User u) {
        Role curRole = u.getCurrentRole();
        String info = null;
        if (curRole != null) {
            String companyName = "";
            if (curRole.startup != null) {
                companyName = curRole.startup.name;
            }
            info = companyName;
            if (curRole.title != null) info += " " + curRole.title;

            mTitle.lbSubTitle.setVisibility(View.VISIBLE);
            mTitle.lbSubTitle.setText(info);
        } else {
            mTitle.lbSubTitle.setVisibility(View.GONE);
            mTitle.lbSubTitle.setText("");
        }
    }


}

/*
 * Robolectric tests for the preference filter and row hiding on the main startup list. A user with
 * no preference is sent through the preference screen in quick-set mode and gets the filtered list
 * back. A user whose preference filters from the start keeps the last list choice across a
 * restart, a guest is asked to log in, and a row is swiped away to hide a startup. The hidden
 * startup is saved on the server and left out again after the local preferences are cleared.
 */
package com.solnovio.ttt.fragment.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.me.prefer.MyPreferActivity;
import com.solnovio.ttt.service.PreferService;
import com.solnovio.ttt.testutil.StartupListHelper;

import org.junit.Test;

import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Filter by my investment preference; hide a startup from the list. */
public class TabStartupsPreferTest extends StartupListHelper {

    @Test
    public void quickSetsAPreferenceThenFiltersByIt() {
        // This user has no preference yet, so the filter button shows a dialog instead of
        // filtering.
        login("13901020001");
        startMain();
        waitFor(() -> footer().equals("共3个项目"));
        assertEquals("全部", subtitle());
        click(main.findViewById(R.id.btnFilterByFav));
        assertEquals("未设置偏好|按偏好筛选项目，需要先设置你的投资偏好。|取消|立即设置|", dialogTexts());
        dialogOk();
        // Confirming the dialog starts the preference screen for a result, with openFor set to
        // quickSet.
        ShadowActivity.IntentForResult quickSet = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("quickSet", quickSet.intent.getStringExtra("openFor"));

        // Robolectric only records the started intent, so the preference screen is built from that
        // captured intent.
        MyPreferActivity prefer = Robolectric.buildActivity(MyPreferActivity.class, quickSet.intent).setup().get();
        click(prefer.findViewById(R.id.panelFundStages));
        View stages = popup();
        click(byText(stages, "B轮"));
        click(stages.findViewById(R.id.btnCommit));
        click(prefer.findViewById(R.id.panelRightButton));
        waitFor(prefer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(prefer).getResultCode());
        // The choice B轮 is stored on the backend as the stage code SeriesB.
        assertEquals("[\"SeriesB\"]", get("/me/prefer").get("stages").toString());

        // Feeding RESULT_OK back to main makes it reload with the new preference, which leaves
        // only 钱包管家.
        shadowOf(main).receiveResult(quickSet.intent, Activity.RESULT_OK, null);
        waitFor(() -> footer().equals("共1个项目"));
        assertEquals(Arrays.asList("钱包管家"), names());
        assertEquals("我的偏好", subtitle());
        assertTrue(main.findViewById(R.id.btnFilterByFav).isSelected());
    }

    @Test
    public void aSetPreferenceFiltersFromTheStartTogglesOffAndTheLastChoiceIsKept() {
        // This user already has a preference, so the list starts filtered to one startup.
        login("13901020000");
        startMain();
        waitFor(() -> footer().equals("共1个项目"));
        assertEquals(Arrays.asList("康健医生"), names());
        assertEquals("我的偏好", subtitle());
        click(main.findViewById(R.id.btnFilterByFav));
        // Tapping the button while the filter is on turns it off with a toast and reloads all 3
        // startups.
        assertEquals("取消按投资偏好筛选", toast());
        waitFor(() -> footer().equals("共3个项目"));
        assertEquals("全部", subtitle());
        click(main.findViewById(R.id.btnListNew));
        waitFor(() -> names().size() > 0 && names().get(0).equals("智能硬件工坊"));

        // Restarting main keeps the "new" list selected and the filter off.
        startMain();
        assertTrue(main.findViewById(R.id.btnListNew).isSelected());
        assertEquals("全部", subtitle());
        waitFor(() -> names().size() > 0 && names().get(0).equals("智能硬件工坊"));
        // the drawer's "my preference" button turns the filter back on
        click(main.findViewById(R.id.btnListFilter));
        click(main.slidingAboveMenu.getRightView().findViewById(R.id.btnPrefer));
        waitFor(() -> footer().equals("共1个项目"));
        assertEquals("我的偏好", subtitle());
    }

    @Test
    public void aGuestIsAskedToLogInForThePreferenceFilter() {
        startMain();
        click(main.findViewById(R.id.btnFilterByFav));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginFragment);
    }

    /**
     * Sends one touch event at x and y 20, with down time equal to event time, and recycles the
     * event after dispatch.
     */
    static void touch(View v, int action, float x) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 20, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void hidesAStartupBySlidingItsRowAway() {
        login("13901020002");
        startMain();
        waitFor(() -> footer().equals("共3个项目"));
        // Scrolls until the target is the first visible child, so getChildAt(0) is its row.
        ls.setSelection(position("康健医生"));
        waitFor(() -> text(ls.getChildAt(0), R.id.lbName).equals("康健医生"));
        View row = ls.getChildAt(0);
        // Down at x 300, then moves to 270, 100 and 20, then up at 20: a 280 px drag to the left
        // across the row.
        touch(row, MotionEvent.ACTION_DOWN, 300);
        touch(row, MotionEvent.ACTION_MOVE, 270);
        touch(row, MotionEvent.ACTION_MOVE, 100);
        touch(row, MotionEvent.ACTION_MOVE, 20);
        touch(row, MotionEvent.ACTION_UP, 20);
        // the row slides out as the list is drawn, frame by frame
        final Canvas frame = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        // Each poll draws the list once, which moves the slide forward until the hide dialog
        // appears.
        waitFor(() -> {
            ls.draw(frame);
            return ShadowDialog.getLatestDialog() != null;
        });
        assertEquals("确认要隐藏“康健医生”吗？隐藏后该项目将不再出现在你的项目列表|取消|隐藏|", dialogTexts());
        dialogOk();
        // The footer adds the hidden count to the total of 3, and the list drops to two names.
        waitFor(() -> footer().equals("共3个项目,隐藏了1个"));
        assertEquals(Arrays.asList("云图科技", "钱包管家"), names());
        // The server records the hidden id, 102, under hides.
        assertEquals("102", get("/me/prefer").get("hides").getAsString());

        // a later session gets the hidden startups from the server and leaves them out again
        PreferService.getInstance().clear();
        login("13901020002");
        // Waiting until the service knows 102 again shows that the login fetched the hidden list
        // before main opens.
        waitFor(() -> PreferService.getInstance().hasStartupHiden(102));
        startMain();
        waitFor(() -> footer().equals("共3个项目,隐藏了1个"));
        assertEquals(Arrays.asList("云图科技", "钱包管家"), names());
    }
}

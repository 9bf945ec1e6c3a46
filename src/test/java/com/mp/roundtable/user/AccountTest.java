/*
 * Drives the account screens end to end against the test server: the intro pager, login, password
 * recovery, the three-step registration and the school pickers. Most tests first seed the server
 * through signUp and logout, build one activity, fill its fields with type and then press its
 * buttons with click. Each test then checks the toast the screen raised, or uses next to check
 * which activity it started and the extras it carried. Verification codes are always read from
 * server.smsCode, because the clients never receive them in an intent. The picker helpers at the
 * end are public and static, so that other tests can choose a school the same way.
 */
package com.mp.roundtable.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mp.roundtable.AppTestBase;
import com.mp.roundtable.IndexMain;
import com.mp.roundtable.R;
import com.mp.roundtable.Welcome;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Intro, login, password recovery, registration and the school pickers. */
public class AccountTest extends AppTestBase {

    @Test
    public void introPagesAndTheirTwoExits() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.welcome_viewpager);
        // The intro has three pages, so index 2 is the last one.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        // Drawables have no equality, so the test compares the resource each one was created from:
        // after moving to the last page, the third indicator must carry the bg_blue_radiu90
        // background.
        assertEquals(shadowOf(welcome.getResources().getDrawable(R.drawable.bg_blue_radiu90)).getCreatedFromResId(),
                shadowOf(welcome.findViewById(R.id.welcome_select_3).getBackground()).getCreatedFromResId());
        click(welcome, R.id.welcome_login);
        next(welcome, Login.class);
        click(welcome, R.id.welcome_register);
        next(welcome, RegisterOne.class);
    }

    @Test
    public void loginOpensHomeAndAWrongPasswordIsTold() {
        String uid = signUp("13800000001", "alice", "101");
        logout();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The condition always holds, so this call is made only for what waitFor does besides
        // testing it, before any input is typed.
        waitFor(() -> true);
        type(login, R.id.login_phone, "13800000001");
        type(login, R.id.login_pass, "wrong-pass");
        click(login, R.id.login_submit);
        waitForToast("用户名或密码不正确");

        type(login, R.id.login_pass, "secret1");
        click(login, R.id.login_submit);
        waitForToast("登录成功");
        next(login, IndexMain.class);
        assertEquals(uid, RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", ""));
    }

    @Test
    public void passwordRecoveryWithThePrintedCode() {
        signUp("13800000002", "bob", "101");
        logout();
        LossPass loss = Robolectric.buildActivity(LossPass.class).setup().get();
        waitFor(() -> true);
        type(loss, R.id.losspass_phone, "13800000002");
        click(loss, R.id.losspass_getcode);
        waitForToast("短信发送成功");
        // This picks a code that can never match the server's: if the printed code is "0000" it
        // types "1111", and otherwise it types "0000".
        type(loss, R.id.losspass_code, server.smsCode("13800000002").equals("0000") ? "1111" : "0000");
        type(loss, R.id.losspass_newpass, "newpass1");
        type(loss, R.id.losspass_newpass2, "newpass1");
        click(loss, R.id.losspass_submit);
        waitForToast("验证码错误");

        // The same activity is reused, so the correct code replaces the wrong one while both
        // password fields keep their earlier values.
        type(loss, R.id.losspass_code, server.smsCode("13800000002"));
        click(loss, R.id.losspass_submit);
        waitForToast("密码修改成功！");
        // A successful change closes the recovery screen instead of opening another one.
        assertTrue(loss.isFinishing());
    }

    @Test
    public void recoveryChecksStopTheRequest() {
        LossPass loss = Robolectric.buildActivity(LossPass.class).setup().get();
        type(loss, R.id.losspass_phone, "13800000003");
        type(loss, R.id.losspass_newpass, "short");
        type(loss, R.id.losspass_newpass2, "short");
        // "short" is five characters, one under the six-character minimum, so submit stops before
        // any code is checked.
        click(loss, R.id.losspass_submit);
        assertEquals("密码不得小于6位", ShadowToast.getTextOfLatestToast());
        type(loss, R.id.losspass_newpass, "longenough");
        type(loss, R.id.losspass_newpass2, "longenough");
        // Two digits fail the four-digit code rule, and the toast shows it before any request is
        // sent.
        type(loss, R.id.losspass_code, "12");
        click(loss, R.id.losspass_submit);
        assertEquals("请输入4位验证码", ShadowToast.getTextOfLatestToast());
        click(loss, R.id.losspass_getcode);
        waitForToast("该手机号码尚未注册过");
    }

    @Test
    public void registrationFromPhoneToHome() {
        RegisterOne one = Robolectric.buildActivity(RegisterOne.class).setup().get();
        waitFor(() -> true);
        click(one, R.id.register_one_argee);
        // The agreement link opens a WebView screen whose last loaded URL is the forum's privacy
        // page.
        Agree agree = next(one, Agree.class);
        assertEquals("http://forum.example/misc.php?mod=about&do=privacy",
                shadowOf((android.webkit.WebView) agree.findViewById(R.id.agree_webview)).getLastLoadedUrl());
        type(one, R.id.register_one_phone, "13900000001");
        click(one, R.id.register_one_next);
        waitForToast("短信发送成功");
        RegisterOneCode code = next(one, RegisterOneCode.class);
        // The code-entry screen is not given the sent code as an extra, so the code is read back
        // from the server.
        assertNull(code.getIntent().getStringExtra("smscode"));
        String sent = server.smsCode("13900000001");
        type(code, R.id.register_one_code_edit, sent);
        click(code, R.id.register_one_code_next);
        RegisterTwo two = next(code, RegisterTwo.class);
        type(two, R.id.register_two_name, "张三ab");
        type(two, R.id.register_two_pass, "secret1");
        click(two, R.id.register_two_next);
        RegisterThree three = next(two, RegisterThree.class);
        // Submitting before any school is chosen gives the select-a-school toast and goes no
        // further.
        click(three, R.id.register_three_submit);
        assertEquals("请选择所在学校", ShadowToast.getTextOfLatestToast());
        // A second RegisterThree copies the real screen's intent but gets a smscode extra built to
        // differ from the sent code, so the code check on submit must fail.
        RegisterThree wrong = Robolectric.buildActivity(RegisterThree.class, new android.content.Intent(three.getIntent())
                .putExtra("smscode", sent.equals("0000") ? "1111" : "0000")).setup().get();
        // Showing the school row and tagging it with id "101" stands in for a choice made in the
        // picker, which gets this screen past its school check.
        wrong.findViewById(R.id.register_three_myschool_layout).setVisibility(View.VISIBLE);
        ((android.widget.TextView) wrong.findViewById(R.id.register_three_myschool)).setTag("101");
        click(wrong, R.id.register_three_submit);
        waitForToast("验证码不正确");

        // The real screen then goes through the university picker, whose result fills in the
        // school name shown on the form.
        click(three, R.id.register_three_select);
        RegisterMain picker = pickUniversity(three);
        deliverResult(picker, three);
        assertEquals("北京大学", text(three, R.id.register_three_myschool));
        click(three, R.id.register_three_submit);
        waitForToast("注册成功");
        next(three, IndexMain.class);
        assertEquals("张三ab", RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("username", ""));
    }

    @Test
    public void registrationChecksStopTheRequest() {
        RegisterOne one = Robolectric.buildActivity(RegisterOne.class).setup().get();
        // This number has ten digits and begins with 2, and the phone check rejects it.
        type(one, R.id.register_one_phone, "2380000000");
        click(one, R.id.register_one_next);
        assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());

        RegisterTwo two = Robolectric.buildActivity(RegisterTwo.class).setup().get();
        // These nine characters are rejected even though nine lies inside 3-15, so each Chinese
        // character must count for more than one. At two apiece they make 18, while "张三" makes 4
        // and "张三ab" makes 6.
        type(two, R.id.register_two_name, "张三李四王五赵六钱");
        type(two, R.id.register_two_pass, "secret1");
        click(two, R.id.register_two_next);
        assertEquals("用户名字符长度须在3-15个字符之间", ShadowToast.getTextOfLatestToast());
        type(two, R.id.register_two_name, "张三");
        // " 12345 " is seven characters but only five without its spaces, and it is rejected, so
        // the spaces do not count toward the six-character minimum.
        type(two, R.id.register_two_pass, " 12345 ");
        click(two, R.id.register_two_next);
        assertEquals("密码长度不能小于6个字符", ShadowToast.getTextOfLatestToast());
        // Neither failed check started the next registration step.
        assertNull(shadowOf(two).getNextStartedActivity());
    }

    @Test
    public void aRegisteredPhoneGoesToLogin() {
        signUp("13900000004", "dave", "101");
        logout();
        RegisterOne one = Robolectric.buildActivity(RegisterOne.class).setup().get();
        waitFor(() -> true);
        type(one, R.id.register_one_phone, "13900000004");
        click(one, R.id.register_one_next);
        waitForToast("该手机号码已经注册过");
        // A phone that is already registered is sent on to Login, which receives the number as its
        // phonenumber extra.
        assertEquals("13900000004", next(one, Login.class).getIntent().getStringExtra("phonenumber"));
    }

    @Test
    public void registrationOpenedOfflineStillPostsItsFields() {
        // The screen is built while offline and the network comes back before any request, so the
        // posted fields must not depend on the network state at creation.
        network(false);
        RegisterOne one = Robolectric.buildActivity(RegisterOne.class).setup().get();
        network(true);
        type(one, R.id.register_one_phone, "13900000005");
        click(one, R.id.register_one_next);
        waitForToast("短信发送成功");
        network(false);
        // RegisterThree gets everything it needs from extras, so the steps before it are skipped
        // here.
        RegisterThree three = Robolectric.buildActivity(RegisterThree.class,
                new android.content.Intent().putExtra("phonenumber", "13900000005").putExtra("name", "erin")
                        .putExtra("passnumber", "secret1").putExtra("smscode", server.smsCode("13900000005")))
                .setup().get();
        network(true);
        three.findViewById(R.id.register_three_myschool_layout).setVisibility(View.VISIBLE);
        ((android.widget.TextView) three.findViewById(R.id.register_three_myschool)).setTag("101");
        click(three, R.id.register_three_submit);
        waitForToast("注册成功");
    }

    @Test
    public void aTakenNameIsTold() {
        signUp("13900000002", "carol", "101");
        logout();
        // The phone is new but the name carol is already taken, and the server's taken-name reply
        // is the toast expected.
        RegisterThree three = Robolectric.buildActivity(RegisterThree.class,
                new android.content.Intent().putExtra("phonenumber", "13900000003").putExtra("name", "carol")
                        .putExtra("passnumber", "secret1")).setup().get();
        waitFor(() -> true);
        three.findViewById(R.id.register_three_myschool_layout).setVisibility(View.VISIBLE);
        ((android.widget.TextView) three.findViewById(R.id.register_three_myschool)).setTag("102");
        click(three, R.id.register_three_submit);
        waitForToast("该用户名已被注册");
    }

    @Test
    public void highSchoolPickerByProvinceCityCounty() {
        RegisterMain picker = Robolectric.buildActivity(RegisterMain.class).setup().get();
        click(picker, R.id.register_main_highschool);
        RegisterHighProvince provinces = tab(picker, RegisterHighProvince.class);
        // Each level is awaited by its row count from the test data: three provinces, two cities,
        // then one county and one school.
        waitFor(() -> listSize(provinces) == 3);
        tapRow(provinces, R.id.register_province_listview, 2);
        RegisterHighCity cities = next(picker, RegisterHighCity.class);
        waitFor(() -> listSize(cities) == 2);
        tapRow(cities, R.id.register_province_listview, 1);
        RegisterHighCounty counties = next(cities, RegisterHighCounty.class);
        waitFor(() -> listSize(counties) == 1);
        tapRow(counties, R.id.register_province_listview, 0);
        RegisterHighSchool schools = next(counties, RegisterHighSchool.class);
        waitFor(() -> listSize(schools) == 1);
        tapRow(schools, R.id.register_province_listview, 0);
        // The results are passed back one level at a time, from school to county, county to city
        // and city to the picker. Only after the last step does the picker finish with the
        // school's id and name.
        deliverResult(schools, counties);
        deliverResult(counties, cities);
        deliverResult(cities, picker);
        assertTrue(picker.isFinishing());
        assertEquals("204", shadowOf(picker).getResultIntent().getStringExtra("schoolId"));
        assertEquals("南山中学", shadowOf(picker).getResultIntent().getStringExtra("schoolName"));
    }

    /** The university tab: province, then school; returns the finished picker. */
    public static RegisterMain pickUniversity(android.app.Activity caller) {
        RegisterMain picker = next(caller, RegisterMain.class);
        RegisterProvince provinces = tab(picker, RegisterProvince.class);
        waitFor(() -> listSize(provinces) == 3);
        tapRow(provinces, R.id.register_province_listview, 0);
        RegisterSchool schools = next(picker, RegisterSchool.class);
        waitFor(() -> listSize(schools) == 2);
        tapRow(schools, R.id.register_province_listview, 0);
        deliverResult(schools, picker);
        return picker;
    }

    public static int listSize(android.app.Activity a) {
        android.widget.ListView list = a.findViewById(R.id.register_province_listview);
        // An adapter that is not set yet gives -1, which keeps "not loaded" apart from a list that
        // loaded empty at 0.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }
}

package com.alnolor.caller.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alnolor.caller.R;

/**
 * 主界面：承载 TabsFragment（我的账户、拨号面板、联系人、通话记录、云端联系人五个页签），
 * 并实现各页签转给它的回调。
 */
public class MainActivity extends AppCompatActivity implements MyTabFragment.Listener,
        CallTabFragment.CallTabInterface, ServerContactsFragment.ContactClickListener {
    private TabsFragment mTabsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            mTabsFragment = new TabsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, mTabsFragment).commitNow();
        } else {
            mTabsFragment = (TabsFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
        }
    }

    public TabsFragment getTabsFragment() {
        return mTabsFragment;
    }

    // ---- MyTabFragment.Listener ----
    @Override
    public void onUpdateNewMessageInfo() {
    }

    @Override
    public void onRestartPhoneService() {
    }

    // ---- CallTabFragment.CallTabInterface ----
    @Override
    public void onShowKeyboard(boolean isShow) {
        mTabsFragment.showKeyboard(isShow);
    }

    @Override
    public void onRequestReadContacts() {
    }

    @Override
    public void onRequestSendSms() {
    }

    @Override
    public void onCallTabClick(String phone) {
    }

    /** 没有通话时，拨号面板的按钮打开拨号盘 */
    public void onShowDialpadClick() {
    }

    // ---- ServerContactsFragment.ContactClickListener ----
    @Override
    public void onServerContactClick(String phone, String name, String company) {
    }

    @Override
    public void onServerContactEdit(String phone, String name, String company) {
    }
}

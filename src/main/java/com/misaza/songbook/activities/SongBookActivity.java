/*
 * Base activity for the song list screen. It applies the saved theme, builds the toolbar and
 * navigation drawer, and wires a settings panel whose two seek bars change the text size and the
 * window brightness. Settings are read and written as ints in the default SharedPreferences, and
 * the font size key comes from fontSizeVar, so a subclass can keep its own size. Back handling in
 * search mode and the All and Favorite drawer entries cast this to MainActivity, so those paths
 * require the instance to be one. A theme change stores the new style id and recreates the
 * activity so that onCreate applies it.
 */
package com.misaza.songbook.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.misaza.songbook.R;

/**
 * Базовый Activity для MainActivity
 * содержит основную логику
 */
public class SongBookActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Style resource id of the active theme, as read from the "theme" preference; themeChanger
     * flips it between BlackTheme and AppTheme.
     */
    int theme;

    /**
     * Read by onBackPressed: when it is 1, Back returns to the full list instead of leaving the
     * activity.
     */
    int view = 0;       // 0 - view of main songbook, 1 - search result

    /**
     * Also the progress of fontSizeSeekBar; the volume keys keep it between 0 and the bar's max.
     */
    int fontSize; // размер шрифта в текстовом поле
    int fontBrightness; // яркость экрана

    /**
     * onCreate reads this key, so a subclass must call setFontSizeVar before this onCreate runs
     * for its own key to be used at start.
     */
    String fontSizeVar = "fontSize";

    // имя поля в SharedPreferences, отвечающее за размер шрифта
    public void setFontSizeVar(String fontSizeVar){
        this.fontSizeVar = fontSizeVar;
    }

    /**
     * Получить int настройку из SharedPreferences
     * @param variable - имя настройки
     * @param default_value - возвращаемое значение по умолчанию
     * @return int
     */
    public int getIntSettings(String variable,int default_value){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns default_value when the key has never been stored.
        return pref.getInt(variable,default_value);
    }

    /**
     * Сохранить int настройку в SharedPreferences
     * @param variable - имя настройки
     * @param value - сохраняемое значение
     */
    public void setIntSettings(String variable,int value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putInt(variable,value);
        // apply writes to disk in the background, but the next getInt on the same preferences
        // already sees the new value.
        ed.apply();

    }

    //Called when the activity is first created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is stored as a style id, and any value other than BlackTheme falls back to
        // AppTheme. setTheme must run before super.onCreate and setContentView so that the
        // inflated views use it.
        theme = getIntSettings("theme", R.style.AppTheme);
        setTheme(theme == R.style.BlackTheme ? R.style.BlackTheme : R.style.AppTheme);

        super.onCreate(savedInstanceState);

        // скрывать клавиатуру по умолчанию
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        // Read before settings() so the seek bars start at the saved values; the defaults are 20
        // and 70.
        fontSize = getIntSettings(fontSizeVar, 20);
        fontBrightness = getIntSettings("fontBrightness", 70);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();


        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // settings() looks up the seek bars in activity_main, so it must follow setContentView.
        settings();

    }

    /**
     * Обработка кнопки "Назад"
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // If the drawer is open, this press only closes it.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
                // Если находимся в режиме просмотра результатов поиска,
                // При помощи выхода из onBackPressed() стандартным образом
                // выходить в полное оглавление
                if (view == 1){
                    // clear search in MainActivity
                    ((MainActivity) this).clearSearch();
                    // reload view
                    ((MainActivity) this).loadView();

                }else{
                    super.onBackPressed();
                }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        if (this instanceof MainActivity)
            menu.removeItem(R.id.action_toggle_favorite);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        LinearLayout settingLL;


        if (id == R.id.action_settings) {
            settingLL = (LinearLayout) findViewById(R.id.settingLayout);
            // The settings button toggles the panel between VISIBLE and GONE.
            if(settingLL.getVisibility() == View.VISIBLE){
                settingLL.setVisibility(View.GONE);
            }else{
                settingLL.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.action_light_dark) {
                settingLL = (LinearLayout) findViewById(R.id.settingLayout);
                // Any open settings panel is hidden before themeChanger recreates the activity.
                if(settingLL.getVisibility() == View.VISIBLE){
                    settingLL.setVisibility(View.GONE);
                }
                themeChanger();
        } else if(id == R.id.action_toggle_favorite){
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void resizeFont(){

    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

            // The All and Favorite entries clear the search first and then reload the list, the
            // Favorite one with true; About starts a separate activity.
            if (id == R.id.nav_all) {
                // clear search in MainActivity
                ((MainActivity) this).clearSearch();
                ((MainActivity) this).loadView();
            } else if (id == R.id.nav_favorite) {
                // clear search in MainActivity
                ((MainActivity) this).clearSearch();
                ((MainActivity) this).loadView(true);
            } else if (id == R.id.nav_about) {
                Intent intent = new Intent(this, About.class);
                startActivity(intent);
            }

        // close Drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is closed for every item, including items that match no branch.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    public void settings() {

        SeekBar fontSizeSeekBar = (SeekBar)findViewById(R.id.fontSizeSeekBar);
        // init seekBar
        fontSizeSeekBar.incrementProgressBy(1);
        // The progress is set before the listener is attached, so the initial value is not written
        // back to preferences.
        fontSizeSeekBar.setProgress( fontSize );
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser){
                // Fires for user drags and also for setProgress calls from onKeyDown, so the
                // stored size follows both.
                fontSize = progress;
                setIntSettings(fontSizeVar, progress);
                resizeFont();
            }
            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Maps progress from 0 to 100 onto window brightness. For example, 70 gives 0.70 + 0.01 =
        // 0.71, and 0 gives 0.01 rather than 0.
        lp.screenBrightness = (float)fontBrightness/100 + 0.01f;
        getWindow().setAttributes(lp);

        SeekBar fontBrightnessSeekBar = (SeekBar)findViewById(R.id.fontBrightnessSeekBar);
        fontBrightnessSeekBar.incrementProgressBy(1);
        fontBrightnessSeekBar.setProgress( fontBrightness );
        fontBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser){
                // Reuses the same LayoutParams object and reapplies it so the brightness changes
                // while the user drags; the progress is saved so that onCreate restores it.
                lp.screenBrightness = (float)progress/100 + 0.01f;
                getWindow().setAttributes(lp);
                setIntSettings("fontBrightness",progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onStopTrackingTouch(SeekBar seekBar){
            }

        });

    }

    public void themeChanger() {


        // Both branches store the new style id before calling reloadView, because the recreated
        // activity reads it back in onCreate.
        if ( theme == R.style.BlackTheme){
            theme = R.style.AppTheme;
            setIntSettings("theme", theme);
            reloadView();

        }else{
            theme = R.style.BlackTheme;
            setIntSettings("theme", theme);
            reloadView();

        }

    }

    public void reloadView(){
        if (Build.VERSION.SDK_INT >= 11) {
            // recreate reruns onCreate, which applies the stored theme; below API 11 the activity
            // is finished and restarted with its own intent instead.
            recreate();
        } else {
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * Обработка кнопки "Назад" и регуляция размера шрифта
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            SeekBar fontSizeSeekBar = (SeekBar)findViewById(R.id.fontSizeSeekBar);
            // Volume up raises the size by one, capped at the seek bar's max, and returns true so
            // the key is consumed. For example, 20 becomes 21.
            fontSize = Math.min(fontSize + 1, fontSizeSeekBar.getMax());
            setIntSettings(fontSizeVar, fontSize);

            // When the value changes, setProgress also calls onProgressChanged, which stores the
            // size and calls resizeFont once more.
            fontSizeSeekBar.setProgress( fontSize );
            resizeFont();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume down lowers the size by one, but not below 0.
            fontSize = Math.max(fontSize - 1, 0);
            setIntSettings(fontSizeVar, fontSize);

            SeekBar fontSizeSeekBar = (SeekBar)findViewById(R.id.fontSizeSeekBar);
            fontSizeSeekBar.setProgress( fontSize );
            resizeFont();
            return true;
        }

        if(keyCode == KeyEvent.KEYCODE_BACK){

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            LinearLayout settingLL = (LinearLayout) findViewById(R.id.settingLayout);

            // Back first hides an open settings panel while the drawer is closed; otherwise the
            // key goes to default handling, which reaches onBackPressed.
            if(!drawer.isDrawerOpen(GravityCompat.START) && settingLL.getVisibility() == View.VISIBLE){
                settingLL.setVisibility(View.GONE);
                return true;
            }else{
                return super.onKeyDown(keyCode, event);
            }

        }else{
            return super.onKeyDown(keyCode, event);
        }


}

}

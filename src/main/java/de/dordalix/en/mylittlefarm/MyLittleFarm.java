package de.dordalix.en.mylittlefarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Hosts the single GameView and forwards the activity lifecycle to it.
 */
public class MyLittleFarm extends Activity {
    
    private static GameView game;
    
    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        // Remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The no-title feature has to be requested before setContentView, or Android rejects the
        // request.
        game = new GameView(this);
        
        setContentView(game);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    /**
     * Called when the application is finishing
     */
    public void onDestroy() {
        super.onDestroy();
        
        if (game != null) game.requestExit();
    }
    
    /**
     * Called when the app activity is interrupted  
     */
    public void onPause () {
        super.onPause();
        // onCreate always runs before onPause and onResume, so game is set by the time these run.
        game.pauseGame();
    }
    
    /**
     * When the app activity resumes
     */
    public void onResume () {
        super.onResume();
        game.resumeGame();
    }
    
}

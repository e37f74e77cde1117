/*
 * Entry screen that shows a background image decoded from the launch extras and sends the user on
 * to SignInActivity. onCreate stores the extras in static fields, decodes md_image64 from Base64
 * into the background, and wires the button and the image to open the sign-in activity with the
 * same extras. If the shared isLogined flag is already true, it finishes at once. Otherwise it
 * opens sign-in straight away without waiting for a tap.
 */
package com.ralvitec.android.playparkid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class MainActivity extends Activity {

    ImageView mainBackground;

    public String m_image64;

    public static String m_partnerCode;
    public static String m_serviceID;
    public static String m_secretKey;

    public static String m_theme;
    public static boolean isStart;

    public static String m_sceneName;
    public static String m_serverType;
    public static MainActivity mainActivity;
    /**
     * Set to true by GoogleActivity on login code "0"; being static, it stays set for the life of
     * the process.
     */
    public static boolean isLogined;

    byte[] decodedBytes;

    ImageView img_login;

    Button btn_login;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A zero colour is fully transparent, so only the decoded image or the layout is drawn
        // behind the views.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        mainActivity = this;

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            m_partnerCode = extras.getString("md_partnerCode");
            m_serviceID = extras.getString("md_serviceID");

            m_secretKey = extras.getString("md_secretKey");

            m_theme = extras.getString("md_theme");
            m_image64 = extras.getString("md_image64");

            m_sceneName = extras.getString("md_scenename");

            m_serverType = extras.getString("md_serverType");

            //Decode Image
            try
            {
                // A missing or invalid md_image64 makes decoding throw or yield no bitmap, and the
                // catch below leaves the default background in place.
                decodedBytes = Base64.decode(m_image64, Base64.DEFAULT);
                Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

                BitmapDrawable background = new BitmapDrawable(getResources(), decodedBitmap);

                mainBackground =(ImageView)findViewById(R.id.mainBackground);
                mainBackground.setBackground(background);

            }

            catch (Exception ex)
            {
            }
        }





        btn_login = (Button)findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){

                // Both tap handlers hide the button and open SignInActivity, passing on this
                // activity's extras so the next screen gets the same parameters.
                btn_login.setVisibility(View.GONE);

                Intent intent = new Intent(ActivityController.root, SignInActivity.class);
                intent.putExtras(getIntent());

                ActivityController.changeActivity(intent);
            }
        });

        img_login = (ImageView)findViewById(R.id.img_login);
        img_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){

                btn_login.setVisibility(View.GONE);

                Intent intent = new Intent(ActivityController.root, SignInActivity.class);
                intent.putExtras(getIntent());
                ActivityController.changeActivity(intent);

            }
        });

        Log.d("TriGun", "isLogined : " + isLogined);
        // Checked after the listeners are set; when a login already succeeded in this process, the
        // screen closes without opening sign-in again.
        if(isLogined == true)
        {
            finish();
            return;
        }

        // Without a prior login, sign-in opens immediately on create instead of waiting for a tap.
        Intent intentLogin = new Intent(ActivityController.root, SignInActivity.class);
        intentLogin.putExtras(getIntent());
        ActivityController.changeActivity(intentLogin);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Closes the activity directly for callers that hold the static mainActivity reference.
     */
    public void f_ManualBack()
    {
        finish();
    }

}

/*
 * Collects a user name and profile fields for a new account and saves them off the UI thread.
 * saveUser checks that the user name is not blank, builds a User and starts NewAccountTask. The
 * task saves through the user service, then stores the user name in the default shared preferences
 * for later lookup of the logged-in user. On completion it shows a success or error popup and
 * closes the activity either way. Only first name, last name, email and company survive instance
 * state; the user name field does not.
 */
package com.welvatix;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvatix.dto.User;
import com.welvatix.service.IUserService;
import com.welvatix.service.UserService;

public class NewAccountActivity extends WelvaTixActivity{

    /*
	 * Keys used for saving state
	 */
    private static final String FIRST_NAME = "FIRST_NAME";
    private static final String LAST_NAME = "LAST_NAME";
    private static final String EMAIL = "EMAIL";
    private static final String COMPANY = "COMPANY";

    private static final int LOGON_MENU = 1;
    private static final int HELP_MENU = 0;

    private EditText txtFirstName;
    private EditText txtLastName;
    private EditText txtEmail;
    private EditText txtCompany;

    IUserService userService = new UserService(this);

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newaccount);

        userService = new UserService(this);

        Button btnSave = (Button)findViewById(R.id.btnSaveNewUser);
        btnSave.setOnClickListener(new NewUserListener());

        txtFirstName = (EditText)findViewById(R.id.txtFirstName);
        txtLastName = (EditText)findViewById(R.id.txtLastName);
        txtEmail = (EditText)findViewById(R.id.txtEmail);
        txtCompany = (EditText)findViewById(R.id.txtCompany);

    }

    public void saveUser(){
        User thisUser = new User();


        TextView txtUserName = (TextView)findViewById(R.id.txtUserName);
        String userName = txtUserName.getText().toString();
        // The check trims, so a name of only spaces is rejected, but the untrimmed text is what
        // gets stored: " ann " is saved with its spaces.
        if(userName != null && userName.trim().length() >= 1){
            thisUser.setUsername(userName);
        }else{
            popup(getString(R.string.lblYouMustEnterAUserName));
            return;
        }

        thisUser.setFirstName(txtFirstName.getText().toString());
        thisUser.setLastName(txtLastName.getText().toString());
        thisUser.setEmail(txtEmail.getText().toString());
        thisUser.setCompany(txtCompany.getText().toString());

        NewAccountTask nat = new NewAccountTask();
        nat.execute(thisUser);
        return;
    }

    class NewAccountTask extends AsyncTask<User,Integer,String> {

        private  String SUCCESS = "SUCCESS";

        @Override
        protected void onPostExecute(String result){

            if(SUCCESS.equals(result)) {
                popup(getString(R.string.lblUserSaved));
            }else{
                popup(getString(R.string.lblErrorSavingUser) + result);
            }
            finish();
            return;
        }


        @Override
        protected String doInBackground(User... params) {

            try {
                // The user name goes into preferences only after save returns; if save throws,
                // preferences are left unchanged and the message goes back to onPostExecute.
                userService.save(params[0]);
                // save the userName in shared preferences for later
                // look up what user is logged in.

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(NewAccountActivity.this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(getString(R.string.prefUserName),params[0].getUsername());
                // commit writes synchronously, which is acceptable here because this runs on the
                // background thread.
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
                return e.getMessage();
            }

            return SUCCESS;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(FIRST_NAME, txtFirstName.getText().toString());
        outState.putString(LAST_NAME, txtLastName.getText().toString());
        outState.putString(EMAIL, txtEmail.getText().toString());
        outState.putString(COMPANY, txtCompany.getText().toString());


    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        txtFirstName.setText(savedInstanceState.getString(FIRST_NAME));
        txtLastName.setText(savedInstanceState.getString(LAST_NAME));
        txtEmail.setText(savedInstanceState.getString(EMAIL));
        txtCompany.setText(savedInstanceState.getString(COMPANY));
    }


    private class NewUserListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            saveUser();
        }
    }
}

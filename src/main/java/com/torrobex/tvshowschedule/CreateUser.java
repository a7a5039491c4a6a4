package com.torrobex.tvshowschedule;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Edits the current user's nickname and picture. A picked picture goes through loader, temp file,
 * crop and then the view, and is stored only on save.
 */
public class CreateUser extends AppCompatActivity implements View.OnClickListener {
    //Image cropping constants
    final int IMAGE_PICKER_SELECT = 0;
    /**
     * Request codes tell the picker result apart from the crop result in onActivityResult.
     */
    final int PIC_CROP = 1;
    /**
     * Non-null only while a crop of the saved temp file is pending. Both the crop result and a
     * failed crop launch delete the file and reset this.
     */
    String selectedTempFilePath = null; //For cropping temp image

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);
        // A crop may still be pending when the screen is recreated
        if (savedInstanceState != null)
            selectedTempFilePath = savedInstanceState.getString("selectedTempFilePath");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        //Add button listeners
        findViewById(R.id.editPicture).setOnClickListener(this);
        findViewById(R.id.editNickname).setOnClickListener(this);

        //Set default image
        ImageView profilePicture = (ImageView) findViewById(R.id.profilePicture);
        // Starts with the user's current picture, so saving without picking keeps it.
        profilePicture.setImageBitmap(Main.currentUser.getProfilePicture());

        // A default name is not copied in, so the field keeps its layout content until the user
        // types one.
        if(!Main.currentUser.isDefaultName()){
            TextView nicknameTV = (TextView) findViewById(R.id.nickname);
            nicknameTV.setText(Main.currentUser.getNickname());
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedTempFilePath", selectedTempFilePath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_create_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_saveProfile){
            ImageView profilePicture = (ImageView) findViewById(R.id.profilePicture);
            EditText nickEditText = (EditText) findViewById(R.id.nickname);
            Main.currentUser.setNickname(nickEditText.getText().toString());
            // The cast holds because the view is only ever filled through setImageBitmap, which
            // wraps the bitmap in a BitmapDrawable.
            Main.currentUser.setProfilePicture(((BitmapDrawable) profilePicture.getDrawable()).getBitmap());
            Main.currentUser.updateUser();
            finish();
        }
        // The home/up arrow is handled by the toolbar navigation listener, so other items fall
        // through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    //--------------------------------------------------------- IMAGE TAKING AND CROPPING ----------------------------
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == IMAGE_PICKER_SELECT && resultCode == RESULT_OK &&  null != data) {
            new ImageLoader().execute(data.getData());

        } else if(requestCode == PIC_CROP){
            // Cancelling the crop skips loading but still falls through to the temp file removal.
            if(resultCode == RESULT_OK && null != data) {
                try{
                    Bitmap bitmap;
                    Bundle extras = data.getExtras();
                    // Because return-data is requested, the crop app may hand back the bitmap in
                    // the "data" extra. Otherwise it is read from the returned Uri.
                    if (extras != null)
                        bitmap = extras.getParcelable("data");
                    else
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());

                    ImageView imageView = (ImageView) findViewById(R.id.profilePicture);
                    // Shows the bitmap, then swaps in the view's rendered drawing cache, so the
                    // drawable holds what the view actually drew.
                    imageView.setDrawingCacheEnabled(true);
                    imageView.setImageBitmap(bitmap);
                    imageView.buildDrawingCache();
                    Bitmap bmap = imageView.getDrawingCache();
                    imageView.setImageBitmap(bmap);
                }catch (Exception e){
                    //Cropped image could not be loaded
                }
            }

            //Remove temp file
            new File(selectedTempFilePath).delete();
            selectedTempFilePath = null;
        }
    }

    private void performCrop(Uri file){
        try {
            //call the standard crop action intent
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri of image
            cropIntent.setDataAndType(file, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 256);
            // A 1:1 crop at 256x256 gives the same square size that getResizedBitmap targets.
            cropIntent.putExtra("outputY", 256);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            //permit user to access data on result
            cropIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //start the activity - we handle returning in onActivityResult

            startActivityForResult(cropIntent, PIC_CROP);
        }
        catch(Exception anfe){
            //Not cropping action: remove temp file
            new File(selectedTempFilePath).delete();
            selectedTempFilePath = null;
            Toast toast = Toast.makeText(this, "Whoops - your device doesn't support the crop action!", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    //Button listeners
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.editNickname: {
                findViewById(R.id.nickname).requestFocus();
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Focus is requested first so the keyboard attaches to the nickname field.
                keyboard.showSoftInput(findViewById(R.id.nickname), InputMethodManager.SHOW_IMPLICIT);
                //Request nickname modification
                break;
            }
            case R.id.editPicture: {
                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, IMAGE_PICKER_SELECT);
                break;
            }
        }
    }

    /**
     * Decodes and saves the picked image off the UI thread. The result array is {path, bitmap}, or
     * {null, null} if either step threw.
     */
    public class ImageLoader extends AsyncTask<Uri, Void, Object[]> {

        @Override
        protected void onPreExecute() {
            //show progress bar
            findViewById(R.id.loadingImageBar).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object[] doInBackground(Uri... fileURI) {
            InputStream inputStream;
            String imagePath = null;
            try {
                // Getting bitmap from gallery
                inputStream = getContentResolver().openInputStream(fileURI[0]);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                // Saving the bitmap
                imagePath = SaveImage(bitmap);

                Object[] bitmapAndPath = new Object[2];
                bitmapAndPath[0] = imagePath;
                bitmapAndPath[1] = bitmap;

                return bitmapAndPath;
            } catch (final Exception e) {
                return new Object[]{null, null};
            }
        }

        @Override
        protected void onPostExecute(Object[] bitmapAndPath) {
            // A failed load leaves both entries null, so the view keeps its picture; a failed save
            // leaves the path null, so no crop starts.
            Bitmap bitmap = (Bitmap) bitmapAndPath[1];
            String imagePath = (String) bitmapAndPath[0];

            //Set image to image view
            ImageView imageView = (ImageView) findViewById(R.id.profilePicture);
            if (bitmap != null) {
                imageView.setDrawingCacheEnabled(true);
                imageView.setImageBitmap(bitmap);
                imageView.buildDrawingCache();
                Bitmap bmap = imageView.getDrawingCache();
                imageView.setImageBitmap(bmap);
            }

            // Cropping needs a file path, because the crop app gets a FileProvider Uri and not the
            // picker's original Uri.
            if(bitmapAndPath[0] != null){
                final File imageFile = new File(imagePath);
                final Uri contentUri = FileProvider.getUriForFile(getBaseContext(), "com.torrobex.tvshowschedule.provider", imageFile);
                //Temp path must be known before cropping, performCrop removes it on failure
                selectedTempFilePath = imagePath;
                //Image was selected from gallery. 1st crop it and show again.
                performCrop(contentUri);
            }

            // Hidden after performCrop returns, so a failed crop launch also clears the progress
            // bar.
            findViewById(R.id.loadingImageBar).setVisibility(View.GONE);
        }
    }

    /**
     * Scales so the shorter side becomes 256 and keeps the aspect ratio. For example, 1024x512
     * gives scale 0.5 and 512x256.
     */
    public Bitmap getResizedBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float size= 256;
        float scaleWidth = 0;
        if(width >= height)
            scaleWidth = size / height;
        else
            scaleWidth = size / width;

        float scaleHeight = scaleWidth;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * Always writes the same file name in the public Pictures folder, so each pick replaces the
     * previous temp picture. Returns its absolute path, or null when it can't be written.
     */
    private String SaveImage(Bitmap finalBitmap) {
        String root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();
        File myDir = new File(root);
        String fname = "TVShows_profilePicture.jpg";
        File file = new File (myDir, fname);
        if (file.exists ()) file.delete();
        // The stream is closed even when compress throws
        try (FileOutputStream out = new FileOutputStream(file)) {
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }
}

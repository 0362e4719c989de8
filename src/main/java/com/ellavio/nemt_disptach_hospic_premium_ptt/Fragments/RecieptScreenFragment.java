/*
 * Records a fuel purchase: the driver enters total gallons, price per gallon and current mileage,
 * and photographs the receipt. Tapping the image button checks camera permission, then
 * dispatchTakePictureIntent creates a file with createImageFile and launches the camera with a
 * FileProvider URI. onActivityResult loads that photo, previews it, shrinks it and stores it as
 * Base64 in encodedimg. Submit runs textFeildsvalid, then doPostUploadRecipte posts the three
 * values and the image. On success, updateReceiptUpload clears the form. The photo, photoURI,
 * mCurrentPhotoPath and encodedimg fields carry state between these steps, so a capture must
 * finish before submit can pass.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters.CallerNameShowPay;
import com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.RGBtoGRAY;
import com.ellavio.nemt_disptach_hospic_premium_ptt.R;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Services.Permissions;
import com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class RecieptScreenFragment extends Fragment implements CallerNameShowPay {

    /**
     * Both request codes equal 1; onActivityResult matches on REQUEST_TAKE_PHOTO.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Same value as Activity.RESULT_OK, compared against the camera's resultCode.
     */
    public static final int RESULT_OK = -1;

    TextView userCallTv;
    String Username,Password;
    byte[] byteArray;
    /**
     * Reassigned to the current activity in every onCreateView.
     */
    static Context mCurrentActivity;

    private EditText totalGallonET;
    private EditText pricePerGallonET;
    private EditText currentVehicleMillageET;
    private ImageView uploadReciptIB;
    private Button submitButton;

    /**
     * Filled by textFeildsvalid and read by doPostUploadRecipte, so validation must run first.
     */
    private String totalGallonStr= "";
    private String pricePerGallonStr= "";
    private String currentVehicleMillageStr= "";

    private AsyncHttpClient asHclient = new AsyncHttpClient();
    private ProgressDialog progress;
    private ImageView receiptForFuleImageView;
    int TAKE_PHOTO_CODE = 0;
    public static int count = 0;
    /**
     * A public Pictures subfolder created in onCreateView; camera output goes to the app-specific
     * folder chosen in createImageFile instead.
     */
    final String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/nemt_disptach_hospic_premium/";
    File newdir = new File(dir);

    RGBtoGRAY rgBtoGRAY;
    private Uri mImageCaptureUri;

    /**
     * Base64 JPEG of the last successful capture, sent as "myFile"; empty until a capture
     * succeeds.
     */
    String encodedimg="";

    final int PIC_CROP = 1;
    public RecieptScreenFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recipte_screen, container, false);
        mCurrentActivity = getActivity();
        HomeScreenFragment.SetCallerNameReceipt(this);
        userCallTv = (TextView) v.findViewById(R.id.userCallTv);

        totalGallonET = v.findViewById(R.id.totalGallonET);
        pricePerGallonET = v.findViewById(R.id.pricePerGallonET);
        currentVehicleMillageET = v.findViewById(R.id.currentVehicleMillageET);
        uploadReciptIB = v.findViewById(R.id.uploadReciptIB);
        submitButton = v.findViewById(R.id.submitButton);
        receiptForFuleImageView = v.findViewById(R.id.receiptForFuleImageView);

        // mkdirs returns false when the folder already exists; the result is ignored.
        newdir.mkdirs();
        rgBtoGRAY = new RGBtoGRAY();
        initAction();
        // Gives the upload's onStart a non-null dialog to test, and gives onFinish one to call
        // isShowing on.
        progress = new ProgressDialog(getActivity());
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

    }

    private void initAction(){

        uploadReciptIB.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onClick(View v) {
                // Installs a VM policy built with no checks enabled, replacing any VM policy set
                // earlier in the process.
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());

                // Without permission, this only asks for it and returns; the driver must tap again
                // after granting.
                if (!Permissions.hasCameraPermissions(getActivity())) {
                    Permissions.getCameraPermissions(getActivity());
                    return;
                } else {
                    byteArray = new byte[0];
                    dispatchTakePictureIntent();
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textFeildsvalid()){
                    index = 0;
                    doPostUploadRecipte();
                }
            }
        });
    }

    /**
     * Fields are not trimmed or parsed, so "  " or "abc" pass. The photo must also be non-null,
     * and photo is set only by a successful capture. Every failure shows a toast and returns
     * false.
     */
    private boolean textFeildsvalid(){
        totalGallonStr = totalGallonET.getText().toString();
        pricePerGallonStr = pricePerGallonET.getText().toString();
        currentVehicleMillageStr = currentVehicleMillageET.getText().toString();
        if (!totalGallonStr.isEmpty() && !pricePerGallonStr.isEmpty() && !currentVehicleMillageStr.isEmpty()){
            try{
            if (photo!=null) {
                return true;
            } else{
                Toast.makeText(getActivity(), "Kindly select Receipt Image", Toast.LENGTH_LONG).show();
            }
            } catch (Exception e){
                e.printStackTrace();
                Toast.makeText(getActivity(), "Kindly select Receipt Image", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), "Kindly enter valid text is Required feilds", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * On success, clearing photo forces a new capture before the next submit. encodedimg keeps its
     * old value but cannot be sent without a new photo. On failure, nothing is cleared, so the
     * driver can resubmit as is.
     */
    private void updateReceiptUpload(boolean status) {
        if (status) {
            totalGallonET.setText("");
            pricePerGallonET.setText("");
            currentVehicleMillageET.setText("");
            byteArray= new byte[0];
            photo = null;
            uploadReciptIB.setImageResource(R.drawable.recipt_pic);
        }else if (getActivity() != null) {
            Toast.makeText(getActivity(), "Some Thing wrong Please submit again !", Toast.LENGTH_LONG).show();
        }


    }



       @Override
       public void onActivityResult(int requestCode, int resultCode, Intent data) {

           // A cancelled or failed capture does nothing here, so any earlier photo and encodedimg
           // stay in place.
           if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
               galleryAddPic();
               try {
                   // Reads the full-size file the camera wrote to photoURI; the preview uses this
                   // image before it is scaled.
                   photo = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoURI);
                   uploadReciptIB.setImageBitmap(photo);
                   // Scales without keeping the aspect ratio, so a 4000x3000 photo becomes
                   // 500x500.
                   photo = Bitmap.createScaledBitmap(photo, 500,500,true);
                   ByteArrayOutputStream out = new ByteArrayOutputStream();
                   photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                   // Base64.DEFAULT inserts line breaks every 76 characters, and these are sent as
                   // part of the string.
                   encodedimg = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }

    }


    /**
     * Reuses the field client and posts form parameters to receiptuploader.php on the driver's
     * configured domain, with URL encoding disabled.
     */
    public void doPostUploadRecipte() {
        final UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("driverID", userDataSingleton.drv_code);
        params.put("total_galon", totalGallonStr);
        params.put("price_per_galon", pricePerGallonStr);
        params.put("current_vehicle_milage", currentVehicleMillageStr);
        params.put("myFile",encodedimg);
        String url = "https://" + userDataSingleton.domain + "/android/receiptuploader.php";

        asHclient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                if (progress != null && !progress.isShowing()) {
                    progress = ProgressDialog.show(getActivity(), "Uploading Receipt", "Please wait...", true, false);
                }
            }

            @Override
            public void onSuccess(int arg0, Header[] headers, byte[] response) {
                try {
                    String result = new String(response, "UTF-8");
                    Log.d("Webservices", result);
                    JSONObject jsonResult = new JSONObject(result);
                    // Any status other than "true", or any parse error, leaves the form filled and
                    // shows the retry toast through updateReceiptUpload(false).
                    if (jsonResult.getString("status").equalsIgnoreCase("true")) {
                        updateReceiptUpload(true);
                    } else {
                            updateReceiptUpload(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    updateReceiptUpload(false);
                }
            }

            @Override
            public void onFailure(int arg0, Header[] headers, byte[] errorResponse, Throwable e) {
                if (getActivity() != null) {
                    // Shows the raw exception message; the form stays filled.
                    Toast.makeText(getActivity(), " " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                e.printStackTrace(System.out);
            }

            @Override
            public void onRetry(int retryNo) {

            }



            @Override
            public void onFinish() {
                // Runs after both success and failure, so the dialog is always closed.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

        });
    }


    /**
     * The name is "JPEG_" plus a timestamp in yyyyMMdd_HHmmss format; createTempFile appends a
     * unique suffix, so two captures in the same second do not collide. The path is kept in
     * mCurrentPhotoPath for galleryAddPic.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save the path so galleryAddPic can scan the file
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    String mCurrentPhotoPath;
    /**
     * Scaled receipt bitmap; non-null is what textFeildsvalid treats as "image chosen".
     */
    Bitmap photo;
    int index = 0;

    /**
     * If no camera app resolves the intent, or the file cannot be created, nothing happens and no
     * error is shown.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The package name is used as the FileProvider authority. The URI is saved in
                // photoURI because onActivityResult reads the photo from it.
                photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(), photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    Uri photoURI;
    /**
     * Broadcasts a media scan for the captured file so it shows up in media listings.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns every byte read; the stream is
     * left open for the caller to close.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    @Override
    public void onCalResult(String flag, String callerName) {
        // Unlike the pay screen, the banner is hidden with INVISIBLE here, so its space stays
        // reserved.
        if (flag.equalsIgnoreCase("YES")) {

            userCallTv.setText(callerName + " is speaking");
            userCallTv.setVisibility(View.VISIBLE);
        } else {
            userCallTv.setVisibility(View.INVISIBLE);
        }
    }
}

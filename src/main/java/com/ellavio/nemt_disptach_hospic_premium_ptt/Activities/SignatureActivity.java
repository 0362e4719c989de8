/*
 * Captures a finger-drawn signature and uploads it as a Base64 PNG, together with the driver and
 * trip IDs taken from the launching intent. onCreate reads the extras, adds a SignatureView to the
 * container and wires the two buttons. Submit refuses an empty pad, renders the view to a bitmap
 * and hands the encoded text to doPostUploadSignature. The screen closes only when the server's
 * JSON reply has status "true". One progress dialog field is shown in the request's onStart and
 * dismissed in its onFinish.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ellavio.nemt_disptach_hospic_premium_ptt.R;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.RequestParams;

import java.io.ByteArrayOutputStream;

import org.apache.http.Header;
import org.json.JSONObject;

public class SignatureActivity extends Activity {

    private SignatureView signatureView;
    private Button clearButton;
    private Button submitButton;
    private ProgressDialog progress;
    /**
     * One client is reused for every upload started from this screen.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();

    /**
     * The empty defaults are overwritten in onCreate; getStringExtra returns null for an absent
     * extra, so these can become null.
     */
    private String driverId = "";
    private String domainUrl = "";
    private String tripId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signature);

        driverId = getIntent().getStringExtra("DriverId");
        domainUrl = getIntent().getStringExtra("DomainUrl");
        tripId = getIntent().getStringExtra("TripId");

        // The view is built in code and placed inside the FrameLayout, so its size follows the
        // container, and getBitmap later uses that size.
        signatureView = new SignatureView(this);
        ((FrameLayout) findViewById(R.id.signatureContainer)).addView(signatureView);
        clearButton = (Button) findViewById(R.id.clearButton);
        submitButton = (Button) findViewById(R.id.submitButton);
        // A placeholder dialog that is never shown, so the non-null, not-showing check in onStart
        // passes on the first upload.
        progress = new ProgressDialog(SignatureActivity.this);
        initActions();
    }

    private void initActions() {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is empty when nothing has been drawn since creation or since the last
                // clear.
                if (signatureView.isEmpty()) {
                    Toast.makeText(SignatureActivity.this, "Kindly sign before submitting", Toast.LENGTH_LONG).show();
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                signatureView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                // Base64.DEFAULT wraps the text with line breaks every 76 characters, and the
                // server receives that wrapped text in the myFile field.
                doPostUploadSignature(Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
            }
        });
    }

    public void doPostUploadSignature(String encodedSignature) {
        // This setting stays on the shared client for every later request it sends.
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("driverID", driverId);
        params.put("tripID", tripId);
        params.put("myFile", encodedSignature);
        String url = "https://" + domainUrl + "/android/signatureuploader.php";

        asHclient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // A dialog is shown only when none is already visible. The arguments make it
                // indeterminate and not cancelable, and the new dialog replaces the field so
                // onFinish dismisses the right one.
                if (progress != null && !progress.isShowing()) {
                    progress = ProgressDialog.show(SignatureActivity.this, "Uploading Signature", "Please wait...", true, false);
                }
            }

            @Override
            public void onSuccess(int arg0, Header[] headers, byte[] response) {
                try {
                    // The body must be UTF-8 JSON with a string "status". Any value other than
                    // "true" keeps the screen open for another try. A missing key or a non-JSON
                    // body throws, and the exception is only printed.
                    String result = new String(response, "UTF-8");
                    Log.d("Webservices", result);
                    JSONObject jsonResult = new JSONObject(result);
                    if (jsonResult.getString("status").equalsIgnoreCase("true")) {
                        Toast.makeText(SignatureActivity.this, "Signature uploaded.", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(SignatureActivity.this, "Some Thing wrong Please submit again !", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] headers, byte[] errorResponse, Throwable e) {
                // The toast shows the throwable's message with a leading space.
                Toast.makeText(SignatureActivity.this, " " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace(System.out);
            }

            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            public void onFinish() {
                // onFinish runs after both success and failure, so the dialog closes either way.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
    }

    /**
     * Records every stroke into a single Path and redraws that Path on each frame.
     */
    private static class SignatureView extends View {

        private final Paint paint = new Paint();
        private final Path path = new Path();

        SignatureView(Context context) {
            super(context);
            // The white background is drawn into the exported bitmap as well, so strokes sit on
            // white instead of transparent pixels.
            setBackgroundColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The 6-pixel stroke width and the round caps and joins keep short segments from
            // looking jagged.
            paint.setStrokeWidth(6f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // moveTo starts a new sub-path, so a new stroke is not joined to the previous
                    // one. Returning true on DOWN is what makes the view receive the following
                    // MOVE and UP events.
                    path.moveTo(x, y);
                    return true;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // A MOVE event batches the points seen since the last event. Replaying them
                    // first keeps fast strokes curved: with 3 historical points, this event adds 4
                    // line segments instead of 1 straight chord.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    path.lineTo(x, y);
                    invalidate();
                    return true;
                default:
                    // Other actions, such as CANCEL, are not consumed.
                    return false;
            }
        }

        void clear() {
            // Resetting removes every stroke, so isEmpty returns true until the next touch.
            path.reset();
            invalidate();
        }

        boolean isEmpty() {
            return path.isEmpty();
        }

        Bitmap getBitmap() {
            // The bitmap matches the view's current size, so the view must already be laid out.
            // createBitmap rejects a width or height of 0.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            // draw renders the background and the path, not just the strokes.
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}

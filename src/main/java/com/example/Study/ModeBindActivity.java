/*
 * Lets the user pair two modules by their MACs, typed in or scanned, then bind or unbind them
 * through GlinkAgent. Each scan button records which field it feeds in MacNumber before it opens
 * the scanner, and onActivityResult reads that value to place the scanned MAC. The bind and unbind
 * buttons run the same checks and send the same request, differing only in the boolean flag. While
 * a request is pending a loading dialog is shown, and the shared listener closes it and reports
 * the outcome.
 */
package com.example.Study;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.baozi.Zxing.camera.CaptureActivity;
import com.example.Study.interFace.DeviceRelationBindListener;
import com.example.Study.service.GlinkAgent;
import com.example.Study.view.LoadingDialog;
import com.example.gicisky.HLKStudy.R;

public class ModeBindActivity extends BaseActivity

{
    private EditText m_edMacOne;
    private EditText m_edMacTwo;
    private String MacOne;
    private String MacTwo;
    private LoadingDialog loading;
    /**
     * Target field for the next scan result: 1 means the first field and any other value means the
     * second. Only the scan buttons set it, and onActivityResult reads it.
     */
    private int MacNumber=1;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modebind);
        // Shown after each bind or unbind request and dismissed only in the listener callback.
        loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
        m_edMacOne=findViewById(R.id.edMacOne);
        m_edMacTwo=findViewById(R.id.edMacTwo);

        findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        findViewById(R.id.imgRightOne).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This must be set before the scanner starts, because the result handler uses it
                // instead of the request code to pick the field.
                MacNumber=1;
                Intent intent = new Intent(ModeBindActivity.this, CaptureActivity.class);
                intent.putExtra("IS_Bind",true);
                // Both scan buttons use request code 100, and onActivityResult does not check it.
                startActivityForResult(intent, 100);
            }
        });
        findViewById(R.id.imgRightTwo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MacNumber=2;
                Intent intent = new Intent(ModeBindActivity.this, CaptureActivity.class);
                intent.putExtra("IS_Bind",true);
                startActivityForResult(intent, 100);
            }
        });
        //绑定模组
        findViewById(R.id.btnBindModel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MacOne=m_edMacOne.getText().toString();
                MacTwo=m_edMacTwo.getText().toString();
                // Both fields must be non-empty; otherwise the user gets a prompt and no request
                // is sent.
                if (MacOne==null||MacTwo==null||MacOne.equals("")||MacTwo.equals(""))
                {
                    Toast.makeText(ModeBindActivity.this,getResources().getString(R.string.edit_devicemac),Toast.LENGTH_SHORT).show();
                }else
                {
                    // Two equal MACs are refused with a message rather than sent as a pair.
                    if (MacOne.equals(MacTwo))
                    {
                        Toast.makeText(ModeBindActivity.this,getResources().getString(R.string.two_bind_model),Toast.LENGTH_SHORT).show();
                    }else
                    {
                        // The true flag asks for a bind. The dialog is shown after the call, so
                        // the callback is expected to arrive later and dismiss it.
                        GlinkAgent.getInstance().deviceRelationBind(MacOne,MacTwo,true,listener);
                        loading.show();
                    }
                }
            }
        });
        //解绑模组
        findViewById(R.id.btnUnBindModel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MacOne=m_edMacOne.getText().toString();
                MacTwo=m_edMacTwo.getText().toString();
                if (MacOne==null||MacTwo==null||MacOne.equals("")||MacTwo.equals(""))
                {
                    Toast.makeText(ModeBindActivity.this,getResources().getString(R.string.edit_devicemac),Toast.LENGTH_SHORT).show();
                }else
                {
                    if (MacOne.equals(MacTwo))
                    {
                        Toast.makeText(ModeBindActivity.this,getResources().getString(R.string.two_bind_model),Toast.LENGTH_SHORT).show();
                    }else
                    {
                        // This is the same request as the bind button, but the false flag asks for
                        // an unbind.
                        GlinkAgent.getInstance().deviceRelationBind(MacOne,MacTwo,false,listener);
                        loading.show();
                    }
                }
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // When the scanner returns no intent, both fields stay as they were.
        if (data != null)
        {
            String string=data.getStringExtra("result");
            // The scanned text is split on "&"; the first field is taken as the MAC, so a plain
            // MAC with no other fields is taken as well.
            String[] strData = string.split("&");
            string=strData[0];
            String s=strData.length>2?strData[2]:"";
            // Scanned MACs are uppercased, so a scan of "aa:bb" shows as "AA:BB". Typed text is
            // left as entered.
            string=string.toUpperCase();
            // The field is chosen by the last scan button pressed.
            if (MacNumber==1)
            {
                m_edMacOne.setText(string);
            }else
            {
                m_edMacTwo.setText(string);
            }
        }
    }
    /**
     * One listener serves both bind and unbind, so its messages do not say which action finished.
     */
    DeviceRelationBindListener listener=new DeviceRelationBindListener() {
        @Override
        public IBinder asBinder() {
            return null;
        }
        @Override
        public void onDeviceRelationBind(int code, String msg) throws RemoteException
        {
            loading.dismiss();
            // Only code -2 is reported as a failure. Every other code, including other negative
            // values, shows the success message.
            if (code==-2)
            {
                Toast.makeText(ModeBindActivity.this,getResources().getString(R.string.control_error),Toast.LENGTH_SHORT).show();
            }else
            {
                Toast.makeText(ModeBindActivity.this,getResources().getString(R.string.control_ok),Toast.LENGTH_SHORT).show();
            }
        }
    };
}

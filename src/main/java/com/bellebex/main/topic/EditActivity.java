/*
 * Lets the user type text and returns it to the caller when the finish button is pressed.
 * Non-empty input goes back as the "edit_content" extra with RESULT_OK and the screen closes,
 * while empty input only shows a toast and keeps the screen open.
 */
package com.bellebex.main.topic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bellebex.main.R;
import com.bellebex.main.base.BaseActivity;

public class EditActivity extends BaseActivity {

    private EditText editText;
    private Button btnFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        initView();
    }

    private void initView() {
        editText=(EditText)findViewById(R.id.editText);
        btnFinish =(Button)findViewById(R.id.btn_finish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishEdit();
            }
        });
    }

    /**
     * Returns true only when the EditText holds at least one character; whitespace alone counts as
     * content.
     */
    private boolean checkInput(){
        boolean result=false;
        if(TextUtils.isEmpty(editText.getText())){
            Toast.makeText(this,"内容不能为空",Toast.LENGTH_SHORT).show();
        }else{
            result=true;
        }
        return result;
    }

    private void finishEdit(){
        if(checkInput()){
            Intent result=new Intent();
            result.putExtra("edit_content",editText.getText().toString());
            // setResult must come before finish so that the caller's onActivityResult receives the
            // text.
            setResult(RESULT_OK,result);
            finish();
        }
    }
}

/*
 * Carries a title and message pair through an Intent as the "title" and "message" string extras,
 * so a message box can be rebuilt on the receiving side.
 */
package eu.cylavio.ridewithme.common;

import android.content.Intent;

public class MyFrapMessageBox {
    public String title;
    public String message;

    public MyFrapMessageBox(String title, String message) {
        this.title=title;
        this.message=message;
    }

    public void toIntent(Intent intent) {
        intent.putExtra("title",title);
        intent.putExtra("message",message);
    }

    public static MyFrapMessageBox fromIntent(Intent intent) {
        // The empty strings are overwritten at once. A missing extra leaves the field null rather
        // than empty.
        MyFrapMessageBox box=new MyFrapMessageBox("","");
        box.title=intent.getStringExtra("title");
        box.message=intent.getStringExtra("message");
        return box;
    }


}

/*
 * Reads AdRepository.toasts at the handler's ad_index only when it runs, so it depends on the
 * shared lists still holding that ad at that index; an ad without toast text yields an empty
 * string.
 */
package com.pelrovan.noti_queue;

import android.content.Context;

import com.pelrovan.ads.offline.AdConfig;

class ToastRunnable implements Runnable{

    final Noti_Click_Handler handler;

    ToastRunnable(Noti_Click_Handler handler){
        this.handler = handler;

    }

    @Override
    public void run(){
        // shows the toast text of the clicked ad
        Context con = handler.context.getApplicationContext();
        AdConfig.showToast(con,AdRepository.toasts.get(handler.ad_index));
    }






}

package com.pelrovan.noti_queue;

class InstallResultRunnable implements Runnable{

    final Noti_Click_Handler.ApkDownloadTask handler;

    InstallResultRunnable(Noti_Click_Handler.ApkDownloadTask handler){
        this.handler = handler;

    }

    @Override
    public void run(){
        // An installed package always wins and sends "4". Otherwise "3" is sent only for a
        // completed download that did not fail, and nothing else.
        if (handler.owner.isAppInstalled(handler.owner.packagename)) {

            handler.owner.install_result("4");
        } else {

            if (!handler.failed) {
               if(handler.completed){
                handler.owner.install_result("3");

               }
            }
        }
    }






}

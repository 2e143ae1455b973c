package com.pelrovan.noti_queue;

class InstallCheckRunnable implements Runnable{

    final Noti_Click_Handler.ProgressApkDownloadTask handler;

    InstallCheckRunnable(Noti_Click_Handler.ProgressApkDownloadTask handler){
        this.handler = handler;

    }

    @Override
    public void run(){
        // Same rule as InstallResultRunnable, applied to the progress download task: "4" if
        // installed, otherwise "3" only when completed and not failed.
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

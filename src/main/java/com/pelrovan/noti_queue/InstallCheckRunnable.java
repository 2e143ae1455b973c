/*
 * Checks a ProgressApkDownloadTask's outcome: if the owner's package is installed it calls
 * install_result with "4"; otherwise, if the task completed and did not fail, it calls it with
 * "3"; in any other case it does nothing.
 */
package com.pelrovan.noti_queue;

class InstallCheckRunnable implements Runnable{

    final Noti_Click_Handler.ProgressApkDownloadTask task;

    InstallCheckRunnable(Noti_Click_Handler.ProgressApkDownloadTask task){
        this.task = task;

    }

    @Override
    public void run(){
        if (task.owner.isAppInstalled(task.owner.packagename)) {

            task.owner.install_result("4");
        } else {

            if (!task.failed) {
                if(task.completed){
                    task.owner.install_result("3");

                }
            }
        }
    }






}

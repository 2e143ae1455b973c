/*
 * Reports an ApkDownloadTask's outcome: "4" goes to install_result when the owner's package is
 * installed, otherwise "3" when the task completed without failing, and nothing in any other case.
 */
package com.pelrovan.noti_queue;

class InstallResultRunnable implements Runnable{

    final Noti_Click_Handler.ApkDownloadTask task;

    InstallResultRunnable(Noti_Click_Handler.ApkDownloadTask task){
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

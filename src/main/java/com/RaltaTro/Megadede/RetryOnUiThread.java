package com.RaltaTro.Megadede;

class RetryOnUiThread implements Runnable {
    final PermissionWaiter waiter;

    RetryOnUiThread(PermissionWaiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public void run() {
        // showToast is passed on, but startDownload never shows a toast itself.
        waiter.utils.startDownload(waiter.video, waiter.showToast);
    }
}

/*
 * Callbacks a presenter uses to switch the host screen between the consent page and the install
 * guide, with a settings button, and to remove the consent page.
 */
package org.lanvavik.com.preview.contract;

/**
 *  MVP 协议.
 */

public interface PreviewContract {
    interface Callback {
        /**
         * 显示隐私授权页面.
         */
        void showCertificate();

        /**
         * 显示提示安装页面.
         */
        void showGuide();

        /**
         * 显示引导安装页面及设置按钮.
         */
        void showInstallGuide();

        /**
         * 隐藏隐私授权页面.
         */
        void hideCertificate();
    }
}

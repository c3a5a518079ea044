// Stand-in for Tencent's WeChat SDK (com.tencent.mm.sdk), not the SDK itself: only what the app uses.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

/**
 * The stand-in plays the WeChat app too: it accepts every SendAuth request at once and answers it
 * the way WeChat does, by starting the calling app's own wxapi.WXEntryActivity with the response
 * in the extras (errCode 0, the request's state and a fresh code).
 */
public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWXAPI(context.getApplicationContext());
    }

    private static class StandInWXAPI implements IWXAPI {
        private final Context mContext;

        StandInWXAPI(Context context) {
            mContext = context;
        }

        @Override
        public boolean isWXAppInstalled() {
            // Always true here; the WeChat SDK checks whether WeChat is installed.
            return true;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Other requests get false here; the SDK passes them to WeChat as well.
            if (!(req instanceof SendAuth.Req)) return false;

            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = 0;
            resp.state = ((SendAuth.Req) req).state;
            resp.code = UUID.randomUUID().toString().replace("-", "");
            Bundle bundle = new Bundle();
            resp.toBundle(bundle);

            String packageName = mContext.getPackageName();
            Intent intent = new Intent();
            intent.setClassName(packageName, packageName + ".wxapi.WXEntryActivity");
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        }
    }
}

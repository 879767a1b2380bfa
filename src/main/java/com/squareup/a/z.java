package com.squareup.a;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;

final class z extends y {
  private final Context adT;

  z(Context context) {
    this.adT = context;
  }

  @Override public final boolean a(w request) {
    // Accepts a request when it has a nonzero resourceId or, failing that, a URI with the
    // android.resource scheme.
    return request.resourceId != 0 || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(request.uri.getScheme());
  }

  @Override public final y.a_2 b(w request) throws FileNotFoundException {
    Resources res = ae.a(adT, request);
    int id = ae.a(res, request);

    BitmapFactory.Options options = e(request);
    if (a(options)) {
      BitmapFactory.decodeResource(res, id, options);
      a(request.afq, request.afr, options, request);
    }
    Bitmap bitmap = BitmapFactory.decodeResource(res, id, options);
    return new y.a_2(bitmap, t.d.DISK);
  }
}

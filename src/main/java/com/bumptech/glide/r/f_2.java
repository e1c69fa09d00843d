// Letter-name bridge to the served Glide 4 (com.github.bumptech.glide:glide): RequestOptions.
package com.bumptech.glide.r;

import com.bumptech.glide.request.RequestOptions;

public class f_2 {
    public RequestOptions options = new RequestOptions();

    /** placeholder */
    public f_2 a(int resourceId) {
        options = options.placeholder(resourceId);
        return this;
    }
}

/*
 * Sets the Accept header to application/json on every request passing through this OkHttp
 * interceptor, replacing any Accept value already there.
 */
package app.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Asks every API call for JSON.
 */
class RequestInterceptor implements Interceptor {
	@Override
	public Response intercept(Chain chain) throws IOException {
		return chain.proceed(chain.request().newBuilder()
				.header("Accept", "application/json")
				.build());
	}
}

/*
 * Must be added before the Gson converter, because Retrofit asks factories in registration order.
 * nextResponseBodyConverter skips this factory to find the decoder that the wrapper calls for
 * non-empty bodies.
 */
package app.network;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

// Yields null for empty response bodies instead of handing them to the next converter
class EmptyBodyConverterFactory extends Converter.Factory {
	@Override
	public Converter<ResponseBody, ?> responseBodyConverter(
			Type type, Annotation[] annotations, Retrofit retrofit) {
		final Converter<ResponseBody, Object> delegate =
				retrofit.nextResponseBodyConverter(this, type, annotations);
		return new Converter<ResponseBody, Object>() {
			@Override
			public Object convert(ResponseBody value) throws IOException {
				// contentLength returns -1 when the length is unknown, so such bodies still reach
				// the delegate.
				if (value.contentLength() == 0) {
					return null;
				}

				return delegate.convert(value);
			}
		};
	}
}

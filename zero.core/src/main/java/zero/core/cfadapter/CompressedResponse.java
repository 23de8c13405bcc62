package zero.core.cfadapter;

import java.util.StringTokenizer;

import zero.network.vendor.http.channel.values.ContentEncodingValues;

/**
 * Utilities for parsing accept-encoding headers and selecting the best compression scheme.
 */
public class CompressedResponse {
	/**
	 * Tries the whole header as one content-coding first; otherwise picks the recognised coding
	 * with the highest q-value. On a tie the earlier one wins, and if none qualifies the result is
	 * UNDEF.
	 */
	public static ContentEncodingValues getValue(String encoding) {
		// Try the whole header as a single content-coding first
		ContentEncodingValues contentEncoding = getCompressionType(encoding);
		if (contentEncoding == ContentEncodingValues.UNDEF) {
			// Check each encoding by priority
			StringTokenizer st = new StringTokenizer(encoding, ",");
			// Start at 0 so that a coding with q=0 is never chosen. For "gzip;q=0.5,
			// deflate;q=0.8" the result is deflate.
			float compressionWeight = 0.0f;
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				// Get content-coding
				String contentCoding = token;
				float compressionWeightOfCurrent = 1.0f;
				int semiIndex = token.indexOf(';');
				if (semiIndex != -1) {
					// Extract quality value
					contentCoding = token.substring(0, semiIndex);
					// check if qvalue is given
					int indexOfQ = token.indexOf('q', semiIndex + 1);

					if (indexOfQ != -1) {
						int indexOfEq = token.indexOf('=', indexOfQ + 1);
						if (indexOfEq != -1) {
							try {
								compressionWeightOfCurrent = Float.parseFloat(token.substring(indexOfEq + 1).trim());
							} catch (NumberFormatException nfe) {
								// An unparsable q-value drops below the starting weight, so that
								// coding is never picked.
								compressionWeightOfCurrent = -1;
							}
						}
					}
				}
				// Normalize the content-coding
				ContentEncodingValues tmpCompress = getCompressionType(contentCoding);
				if (tmpCompress != ContentEncodingValues.UNDEF && compressionWeightOfCurrent > compressionWeight) {
					// Found better compression type
					contentEncoding = tmpCompress;
					compressionWeight = compressionWeightOfCurrent;
				}
			}
		}
		return contentEncoding;
	}

	/**
	 * Null or blank gives IDENTITY and "*" gives DEFLATE. Unknown codings, compress and x-compress
	 * give UNDEF.
	 */
	private static ContentEncodingValues getCompressionType(String acceptEncodingValue) {
		if (acceptEncodingValue != null) {
			acceptEncodingValue = acceptEncodingValue.trim();
		}
		if (acceptEncodingValue == null || acceptEncodingValue.length() == 0) {
			// This is as good as identity
			return ContentEncodingValues.IDENTITY;
		}
		else if (acceptEncodingValue.equals("*")) {
			// Accept any encoding type and return DEFLATE
			return ContentEncodingValues.DEFLATE;
		}
		// Match the content-coding
		ContentEncodingValues compression = ContentEncodingValues.match(acceptEncodingValue, 0, acceptEncodingValue.length());
		if (compression == null || compression == ContentEncodingValues.COMPRESS || compression == ContentEncodingValues.XCOMPRESS) {
			// Neither x-compress nor compress are supported
			compression = ContentEncodingValues.UNDEF;
		}
		return compression;
	}
}

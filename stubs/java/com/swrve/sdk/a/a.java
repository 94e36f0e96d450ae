// Analytics stand-in: the service configuration (holds nothing).
package com.swrve.sdk.a;

public class a {
}

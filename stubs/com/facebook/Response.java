// Stands in for the Facebook SDK 3.x Graph response (com.facebook.Response, sign-in); the project only passes it on.
package com.facebook;

public class Response {
}

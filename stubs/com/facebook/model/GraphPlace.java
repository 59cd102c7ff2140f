// Stands in for the Facebook SDK 3.x Graph place (com.facebook.model.GraphPlace); the project only names the type.
package com.facebook.model;

public interface GraphPlace {
}

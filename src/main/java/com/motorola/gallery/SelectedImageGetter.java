/*
 * Lets a caller ask an implementer for the current image and its Uri.
 */
package com.motorola.gallery;

import android.net.Uri;

interface SelectedImageGetter {
      ImageManager.IImage getCurrentImage();

      Uri getCurrentImageUri();
  }

package com.lorlabex.tools.support;

import androidx.core.content.FileProvider;

/**
 * The KG tools' own file provider (authority {@code <package>.kg.tools.fileprovider}, paths in
 * {@code res/xml/kg_tools_file_paths.xml}), a class of its own so that it does not clash with
 * another library's FileProvider in the manifest.
 */
public class KGFileProvider extends FileProvider {
}

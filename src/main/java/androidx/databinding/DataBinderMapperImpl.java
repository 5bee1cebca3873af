// Normally generated for the app by the data-binding compiler: merges the app's mapper and its dependencies.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new trek.lib.DataBinderMapperImpl());
  }
}

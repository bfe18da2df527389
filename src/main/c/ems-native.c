int ems_native_placeholder;

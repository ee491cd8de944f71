package app.module

/**
 * Mode a module runs in (SEModuleMode.STANDARD or DEMO); modules receive it in activate.
 */
interface ModuleMode

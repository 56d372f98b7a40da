/**
 * Declares the package to Forge Mod Loader as API "angelica|debug", version 1, owned by angelica.
 */
@API(owner = "angelica", provides = "angelica|debug", apiVersion = "1")
package com.pririto.angelica.api.debug;

import cpw.mods.fml.common.API;

package games.my.mrgs;

/**
 * Settings of one SDK module, handed to MRGService.service. The SDK keeps a copy.
 */
public interface MRGSModuleParams {

    MRGSModuleParams copy();
}
